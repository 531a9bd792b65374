package com.lansavio.domain.model

/** The licences of the libraries and models the app ships, in the order the screen lists them. */
object AppLicenses {
    private const val APACHE_2 = "https://www.apache.org/licenses/LICENSE-2.0"
    private const val CC_BY_4 = "https://creativecommons.org/licenses/by/4.0/"
    private const val HF = "https://huggingface.co"

    val ALL: List<LicenseEntry> = listOf(
        LicenseEntry(
            "parakeet-v3", "NVIDIA Parakeet TDT 0.6B v3", "CC-BY-4.0",
            "Speech recognition model by NVIDIA, converted to ONNX by the sherpa-onnx project.",
            CC_BY_4, "$HF/nvidia/parakeet-tdt-0.6b-v3",
        ),
        LicenseEntry(
            "parakeet-v2", "NVIDIA Parakeet TDT 0.6B v2", "CC-BY-4.0",
            "English speech recognition model by NVIDIA, converted to ONNX by the sherpa-onnx project.",
            CC_BY_4, "$HF/nvidia/parakeet-tdt-0.6b-v2",
        ),
        LicenseEntry(
            "cohere-transcribe", "Cohere Transcribe", "Apache-2.0",
            "Speech recognition model by Cohere, converted to ONNX by the sherpa-onnx project.",
            APACHE_2, "$HF/CohereLabs/cohere-transcribe-03-2026",
        ),
        LicenseEntry(
            "indicconformer", "AI4Bharat IndicConformer (Malayalam)", "MIT",
            "Malayalam speech recognition model by AI4Bharat.",
            "https://opensource.org/license/mit", "$HF/ai4bharat/indic-conformer-600m-multilingual",
        ),
        LicenseEntry(
            "indictrans2", "AI4Bharat IndicTrans2", "MIT",
            "Translation model by AI4Bharat, used to read Malayalam in English.",
            "https://opensource.org/license/mit", "$HF/ai4bharat/indictrans2-indic-en-dist-200M",
            "https://github.com/AI4Bharat/IndicTrans2",
        ),
        LicenseEntry(
            "gemma", "Google Gemma", "Gemma Terms of Use",
            "Gemma is provided under and subject to the Gemma Terms of Use.",
            "https://ai.google.dev/gemma/terms", "$HF/google/gemma-3-1b-it",
        ),
        LicenseEntry(
            "qwen", "Qwen", "Apache-2.0", "Language models by the Qwen team, Alibaba Cloud.",
            APACHE_2, "$HF/Qwen/Qwen3-8B-GGUF",
        ),
        LicenseEntry(
            "sherpa-onnx", "sherpa-onnx", "Apache-2.0", "Speech recognition and voice activity detection.",
            APACHE_2, githubUrl = "https://github.com/k2-fsa/sherpa-onnx",
        ),
        LicenseEntry(
            "onnxruntime", "ONNX Runtime", "MIT", "Copyright (c) Microsoft Corporation.",
            "https://opensource.org/license/mit", githubUrl = "https://github.com/microsoft/onnxruntime",
        ),
        LicenseEntry(
            "llama-cpp", "llama.cpp", "MIT", "Copyright (c) The ggml authors.",
            "https://opensource.org/license/mit", githubUrl = "https://github.com/ggml-org/llama.cpp",
        ),
        LicenseEntry(
            "androidx", "Android Jetpack (AndroidX, Compose, Room, Hilt, Dagger)", "Apache-2.0",
            "Copyright The Android Open Source Project and Google LLC.",
            APACHE_2, githubUrl = "https://github.com/androidx/androidx",
        ),
        LicenseEntry(
            "kotlin", "Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache-2.0",
            "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors.",
            APACHE_2, githubUrl = "https://github.com/JetBrains/kotlin",
        ),
        LicenseEntry(
            "compose-richtext", "Compose Richtext", "Apache-2.0", "Markdown rendering for Compose.",
            APACHE_2, githubUrl = "https://github.com/halilozercan/compose-richtext",
        ),
    )
}
