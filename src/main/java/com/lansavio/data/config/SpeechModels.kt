/*
 * Catalogs the files for four speech-recognition models, each pinned to a Hugging Face repository
 * commit with an expected byte size and SHA-256 digest. Every entry goes through the private file
 * helper, which builds the download URL and wraps name, format and size in a ModelFileSpec. The
 * per-model SpeechModelSpec values group these files. `of` selects a spec by SpeechModelId and
 * hands it to ModelSource.speech before returning it.
 */
package com.lansavio.data.config

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

object SpeechModels {
    private const val HF = "https://huggingface.co"
    private const val V3_REPO = "csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8"
    private const val V2_REPO = "csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v2-int8"
    private const val COHERE_REPO = "csukuangfj2/sherpa-onnx-cohere-transcribe-14-lang-int8-2026-04-01"
    private const val ML_REPO = "csndhanasekar/sherpa-onnx-indicconformer-ml-int8"
    /**
     * Fixed commits keep each resolve URL pointing at one revision, so the sizes and digests below
     * stay valid; changing a commit means updating every size and digest under it.
     */
    private const val V3_COMMIT = "2bda32ec70b097a55adaa07d9a7173915b43cc78"
    private const val V2_COMMIT = "1ab9323565ddb038682214b292f588070a538ce2"
    private const val COHERE_COMMIT = "156a470cf08eefe706a0004f3c52d9ee567ca7a0"
    private const val ML_COMMIT = "394e2c20b57eb0db12839ecff00f904a55ea9f47"
    /**
     * Used both as the model's vocab_size metadata string and as the expected token count of its
     * tokens.txt, so the two always agree.
     */
    private const val ML_TOKENS = 257
    private const val VOCABULARY_REPO = "MadnessOverflow/parakeet-tdt-0.6b-v3-bpe-vocab"
    private const val VOCABULARY_COMMIT = "0890cc43446a37ac7066237543074a7927b58464"

    /**
     * Unlike the other specs, this one takes a file outside its list: bpe.vocab, fetched from a
     * separate vocabulary repository at its own commit.
     */
    val PARAKEET_V3 = SpeechModelSpec(
        SpeechModelId.PARAKEET_V3,
        "",
        listOf(
            file(V3_REPO, V3_COMMIT, "encoder.int8.onnx", ModelFileFormat.Onnx, 652_184_281, "acfc2b4456377e15d04f0243af540b7fe7c992f8d898d751cf134c3a55fd2247"),
            file(V3_REPO, V3_COMMIT, "decoder.int8.onnx", ModelFileFormat.Onnx, 11_845_275, "179e50c43d1a9de79c8a24149a2f9bac6eb5981823f2a2ed88d655b24248db4e"),
            file(V3_REPO, V3_COMMIT, "joiner.int8.onnx", ModelFileFormat.Onnx, 6_355_277, "3164c13fc2821009440d20fcb5fdc78bff28b4db2f8d0f0b329101719c0948b3"),
            file(V3_REPO, V3_COMMIT, "tokens.txt", ModelFileFormat.Text, 93_939, "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d"),
        ),
        file(VOCABULARY_REPO, VOCABULARY_COMMIT, "bpe.vocab", ModelFileFormat.Text, 117_408, "41d5e71b3591642eff088151efd7acd4e750124cc0054c8ba9fa3245187a4804"),
    )

    val PARAKEET_V2_EN = SpeechModelSpec(
        SpeechModelId.PARAKEET_V2_EN,
        SpeechModelId.PARAKEET_V2_EN.id,
        listOf(
            file(V2_REPO, V2_COMMIT, "encoder.int8.onnx", ModelFileFormat.Onnx, 652_184_296, "a32b12d17bbbc309d0686fbbcc2987b5e9b8333a7da83fa6b089f0a2acd651ab"),
            file(V2_REPO, V2_COMMIT, "decoder.int8.onnx", ModelFileFormat.Onnx, 7_257_753, "b6bb64963457237b900e496ee9994b59294526439fbcc1fecf705b31a15c6b4e"),
            file(V2_REPO, V2_COMMIT, "joiner.int8.onnx", ModelFileFormat.Onnx, 1_739_080, "7946164367946e7f9f29a122407c3252b680dbae9a51343eb2488d057c3c43d2"),
            file(V2_REPO, V2_COMMIT, "tokens.txt", ModelFileFormat.Text, 9_384, "ec182b70dd42113aff6c5372c75cac58c952443eb22322f57bbd7f53977d497d"),
        ),
    )

    /**
     * The encoder's weights sit in a separate .onnx.data file with the Data format; its
     * 2_731_503_072 bytes exceed Int's maximum of 2_147_483_647, which is why sizes are Long.
     */
    val COHERE_TRANSCRIBE = SpeechModelSpec(
        SpeechModelId.COHERE_TRANSCRIBE,
        SpeechModelId.COHERE_TRANSCRIBE.id,
        listOf(
            file(COHERE_REPO, COHERE_COMMIT, "encoder.int8.onnx", ModelFileFormat.Onnx, 3_090_822, "cf704f8cfa90e3f0a76f9ffc05998bdf00ba9ae983192c14a85a3a5eb008b367"),
            file(COHERE_REPO, COHERE_COMMIT, "encoder.int8.onnx.data", ModelFileFormat.Data, 2_731_503_072, "bcf1b7148c8518ae52df1ad2d2fc2b4e89261ea23e6c874eef1d9f55bcbaa4a3"),
            file(COHERE_REPO, COHERE_COMMIT, "decoder.int8.onnx", ModelFileFormat.Onnx, 153_250_705, "8372ca6c8ff4db8b916ca3592f5c757a715e691b9edec751ba19b29fc854baf9"),
            file(COHERE_REPO, COHERE_COMMIT, "tokens.txt", ModelFileFormat.Text, 207_437, "013ede043ae2480e3a9205cc34550d9686100cc682bacc90f702facdfbb93035"),
        ),
    )

    /**
     * A single CTC model file replaces the encoder, decoder and joiner trio, and it alone carries
     * metadata describing model type, vocabulary size, subsampling and normalization.
     */
    val INDICCONFORMER_ML = SpeechModelSpec(
        SpeechModelId.INDICCONFORMER_ML,
        SpeechModelId.INDICCONFORMER_ML.id,
        listOf(
            file(
                ML_REPO,
                ML_COMMIT,
                "model.int8.onnx",
                ModelFileFormat.Onnx,
                137_563_723,
                "357382eb9ad4ef45c9269042af953e627ec9ca66a396cad1a2f4ed8562c012a1",
                metadata = mapOf(
                    "model_type" to "EncDecCTCModelBPE", "vocab_size" to "$ML_TOKENS",
                    "subsampling_factor" to "4", "normalize_type" to "per_feature",
                ),
            ),
            file(ML_REPO, ML_COMMIT, "tokens.txt", ModelFileFormat.Text, 3_080, "60eb97740574a55504786d4ac0699b14280977ec346a7d9a9bbef4deeb1e559b", tokens = ML_TOKENS),
        ),
    )

    // The chosen spec is passed through ModelSource before it is returned.
    fun of(id: SpeechModelId): SpeechModelSpec = ModelSource.speech(
        when (id) {
            // The when has no else branch, so the compiler requires a case for every
            // SpeechModelId; a new id fails to build until it is mapped here.
            SpeechModelId.PARAKEET_V3 -> PARAKEET_V3
            SpeechModelId.PARAKEET_V2_EN -> PARAKEET_V2_EN
            SpeechModelId.COHERE_TRANSCRIBE -> COHERE_TRANSCRIBE
            SpeechModelId.INDICCONFORMER_ML -> INDICCONFORMER_ML
        }
    )

    private fun file(
        repo: String,
        commit: String,
        name: String,
        format: ModelFileFormat,
        bytes: Long,
        sha256: String,
        metadata: Map<String, String> = emptyMap(),
        tokens: Int? = null,
    ) = SpeechModelFile(ModelFileSpec(name, format, bytes), "$HF/$repo/resolve/$commit/$name", sha256, metadata, tokens)
}
