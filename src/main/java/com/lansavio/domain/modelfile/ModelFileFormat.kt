package com.lansavio.domain.modelfile

/**
 * The format a model file is expected to have, which decides how its leading bytes are checked.
 */
enum class ModelFileFormat {
    /** ONNX protobuf begins with a ModelProto field tag. */
    Onnx,

    /** llama.cpp GGUF begins with ASCII `GGUF`. */
    Gguf,

    /** A plain-text model file; the header is not checked. */
    Text,

    /** Opaque binaries — sized, header unchecked. */
    Data
}
