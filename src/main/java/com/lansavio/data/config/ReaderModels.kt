/*
 * Builds the pinned download lists for the two reader builds, int8 and fp16, as ReaderModelSpec
 * values. Each file entry comes from file(), which derives its URL from the repo, commit and file
 * name and keeps the expected byte size and sha256 with it. Each build lists its own five encoder
 * and decoder files, then appends the six shared tokenizer, vocabulary and config entries from
 * shared(), giving eleven files in that order. Callers pick a build by id through of(), whose
 * result comes from ModelSource.reader rather than directly from the constants.
 */
package com.lansavio.data.config

import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/**
 * The IndicTrans2 dist-200M reader ONNX exports (int8 and fp16), each pinned by commit and
 * sha256. Both builds share the same tokenizer, vocabulary and config files.
 */
object ReaderModels {
    /**
     * Base of every file URL built in file().
     */
    private const val HF = "https://huggingface.co"

    private const val INT8_REPO = "example-user/indictrans2-indic-en-dist-200M-ONNX-int8"
    /**
     * Used as the revision in the resolve path, so downloads fetch this commit rather than
     * whatever a branch currently holds.
     */
    private const val INT8_COMMIT = "a7ecdc0ba73148c6e1d051ca372332471d8aff4f"

    private const val FP16_REPO = "example-user/indictrans2-indic-en-dist-200M-ONNX-fp16"
    private const val FP16_COMMIT = "b6169410862d56cdace9a5e26298b1243c7c1265"

    /**
     * The list of five build-specific files is joined to shared() with +, which yields a new list,
     * so the shared entries always come after the encoder and decoder files.
     */
    val INT8: ReaderModelSpec = ReaderModelSpec(
        INT8_REPO, INT8_COMMIT,
        listOf(
            file(INT8_REPO, INT8_COMMIT, "encoder_model.onnx", ModelFileFormat.Onnx, 831_436L,
                "79dd1c3d9f90f8bbd48effcc2d150616ac3a97525c8081481f14cd5095567ca6"),
            file(INT8_REPO, INT8_COMMIT, "encoder_model.onnx.data", ModelFileFormat.Data, 120_068_096L,
                "6c402df00dfc45a69607e0231e1e5fd884508b19ca664836c94dd61bfa1ba137"),
            file(INT8_REPO, INT8_COMMIT, DECODER, ModelFileFormat.Onnx, 1_585_382L,
                "845cdbaf0ee97d3c8ddff249a2e2d6e475d7ae1781157fcc6d0d651405bb8dd6"),
            file(INT8_REPO, INT8_COMMIT, DECODER_WITH_PAST, ModelFileFormat.Onnx, 1_398_395L,
                "bcc818db56bc681fab2d50ca31b99dbcb5f82abbce4dccc92946edf5906fa86e"),
            file(INT8_REPO, INT8_COMMIT, "decoder_shared.onnx.data", ModelFileFormat.Data, 110_052_040L,
                "abe939ce4d60bcbb9744790640188686c8af084083eb50d63bdbb7266a325d9a"),
        ) + shared(INT8_REPO, INT8_COMMIT),
    )

    /**
     * Same file names as INT8, but its weight data files are about twice the size, for example
     * 239_405_056 bytes of encoder data against 120_068_096.
     */
    val FP16: ReaderModelSpec = ReaderModelSpec(
        FP16_REPO, FP16_COMMIT,
        listOf(
            file(FP16_REPO, FP16_COMMIT, "encoder_model.onnx", ModelFileFormat.Onnx, 237_385L,
                "037b2e65080612483ce75da7009637f7a60ea573ab5d0d6e231a12527d4a9f79"),
            file(FP16_REPO, FP16_COMMIT, "encoder_model.onnx.data", ModelFileFormat.Data, 239_405_056L,
                "ebafa0df9aade5b797f8f070bde96a52cf80a0ca2aaa03f825e4cdd059193b71"),
            file(FP16_REPO, FP16_COMMIT, DECODER, ModelFileFormat.Onnx, 691_272L,
                "ad52ec121142229d84038704b9056eeb3f4f2844c707edfaca4f0fa10a01cf66"),
            file(FP16_REPO, FP16_COMMIT, DECODER_WITH_PAST, ModelFileFormat.Onnx, 631_183L,
                "e740d7c10c52982742957c13f88bf55ab6e5fbe9fc82385180c625795b5c0172"),
            file(FP16_REPO, FP16_COMMIT, "decoder_shared.onnx.data", ModelFileFormat.Data, 217_475_072L,
                "16dbbad3329e4143c2906bd1b9fde53eefc5f0d4349cabf124b4be656340e2ba"),
        ) + shared(FP16_REPO, FP16_COMMIT),
    )

    fun of(id: ReaderModelId): ReaderModelSpec {
        // Used as an expression with no else branch, so every ReaderModelId needs a branch here
        // before it compiles.
        val spec = when (id) {
            ReaderModelId.INT8 -> INT8
            ReaderModelId.FP16 -> FP16
        }
        return ModelSource.reader(id, spec)
    }

    /**
     * These names are passed to ReaderModelSpec.file(name), which uses first and throws if no
     * entry in the build has that name.
     */
    const val ENCODER = "encoder_model.onnx"
    const val DECODER = "decoder_model.onnx"
    const val DECODER_WITH_PAST = "decoder_with_past_model.onnx"
    const val SOURCE_PIECES = "model.SRC"
    const val SOURCE_VOCABULARY = "dict.SRC.json"
    const val TARGET_VOCABULARY = "dict.TGT.json"
    const val CONFIG = "config.json"

    /**
     * For example, file(INT8_REPO, INT8_COMMIT, CONFIG, …) yields the URL
     * "$HF/$INT8_REPO/resolve/$INT8_COMMIT/config.json".
     */
    private fun file(
        repo: String, commit: String, name: String,
        format: ModelFileFormat, bytes: Long, sha256: String,
    ) = ReaderModelFile(
        spec = ModelFileSpec(name, format, bytes),
        url = "$HF/$repo/resolve/$commit/$name",
        sha256 = sha256,
    )

    // Tokenizer, vocabulary and config files common to both builds.
    private fun shared(repo: String, commit: String) = listOf(
        file(repo, commit, SOURCE_PIECES, ModelFileFormat.Data, 3_256_903L,
            "ac9257c8e76b8b607705b959cc3d075656ea33032f7a974e467b8941df6e98d4"),
        file(repo, commit, "model.TGT", ModelFileFormat.Data, 759_425L,
            "3cedc5cbcc740369b76201942a0f096fec7287fee039b55bdb956f301235b914"),
        file(repo, commit, SOURCE_VOCABULARY, ModelFileFormat.Text, 3_391_208L,
            "3d3b180702520742dec423a5a7f7b4e3dad399d69e40ca7df294a1567884bed5"),
        file(repo, commit, TARGET_VOCABULARY, ModelFileFormat.Text, 644_755L,
            "13c3a162fe655dbe99c790a413675c5d0634cd771fadcefe8d407676a7d1a311"),
        file(repo, commit, CONFIG, ModelFileFormat.Text, 1_370L,
            "7268e8cc0fb12d2791d5380595eb44039d03a2066c995f99a1bcc9da8d1100a6"),
        file(repo, commit, "generation_config.json", ModelFileFormat.Text, 163L,
            "6c8b29ae72e680d5a2d9e849567f6f556d3f4e9bbd42434964a646f49b556972"),
    )
}
