/*
 * Picks a bounded list of mind-map themes and, for each one in turn, asks the language model for a
 * JSON summary of that theme's recordings. It then screens the answer, logs any dropped sentences
 * and stores the summary that survives. `plan` runs first and fixes the order: requested ids come
 * first, then themes whose summary is stale or missing, keeping only those with recordings and
 * capped at `limit`. `invoke` then walks that plan, checking `shouldStop` between themes, and
 * returns an `Outcome` with the count written so far.
 */
package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.PromptRules
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * Writes theme summaries for up to a limited number of themes, stopping between themes —
 * and never mid-call — when asked to, so the remainder is picked up on a later run.
 */
class RefreshThemeSummariesUseCase(
    private val mindMapRepository: MindMapRepository,
    private val llmRepository: LlmRepository,
    private val resourceProvider: ResourceProvider,
    private val notesLanguage: NotesLanguageResolver,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val mapLog: MindMapLog = MindMapLog.NONE,
) {
    /**
     * [themeIds] first, then every theme that still [needsSummary] — this also retries themes
     * whose summary is stale or missing. Progress is reported per theme *about to be attempted*,
     * so a model that never answers still shows motion.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend operator fun invoke(
        themeIds: List<String> = emptyList(),
        limit: Int = PER_FINISH,
        shouldStop: () -> Boolean = { false },
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Outcome {
        // Counts saved summaries so either outcome reports partial progress; a failure on the
        // third theme after two saves yields ModelFailed(2).
        var written = 0
        return try {
            val plan = plan(themeIds, limit)
            for ((index, theme) in plan.withIndex()) {
                // The stop check is skipped for index 0, so a run with a non-empty plan always
                // attempts at least one theme.
                if (index > 0 && shouldStop()) break
                onProgress(index + 1, plan.size)
                val lines = ThemeSummaryPrompt.recordings(mindMapRepository.links(theme.id).first())
                // The first recording picks the language; plan already dropped themes with none,
                // so this skip only applies if links changed since planning.
                val newest = lines.firstOrNull() ?: continue
                val language = notesLanguage.resolve(
                    newest.sessionId,
                    newest.points.joinToString(" "),
                )
                val prompt = resourceProvider.getMindSummaryPrompt(language)
                val input = ThemeSummaryPrompt.input(
                    label = theme.label,
                    recordings = lines,
                    languageCode = language,
                    zone = zone(),
                )
                // A null answer ends the whole run, not just this theme, returning the count
                // written so far.
                val reply = llmRepository.answerOrNull(
                    input,
                    prompt,
                    MAX_TOKENS,
                    OutputGrammar.JsonSchema(ThemeSummaryPrompt.SCHEMA),
                ) ?: return Outcome.ModelFailed(written)
                // An unparseable reply, or screening that leaves no summary, skips the theme
                // without saving, so it still counts as needing a summary on a later run.
                ThemeSummaryPrompt.parse(reply)
                    ?.let {
                        ThemeSummaryPrompt.screened(
                            it,
                            AnswerChecks(
                                rules = PromptRules.of(prompt),
                            ),
                        )
                    }
                    ?.let { (summary, dropped) ->
                        for (reason in AnswerDrop.entries) {
                            // One log entry per drop reason that occurred, carrying the number of
                            // sentences removed for it.
                            dropped[reason]?.let { n ->
                                mapLog.dropped(theme.id, n, MindMapLog.What.SUMMARY_SENTENCES, reason)
                            }
                        }
                        summary?.let {
                            // Checked right before the write so a run cancelled during the model
                            // call saves nothing for this theme.
                            coroutineContext.ensureActive()
                            mindMapRepository.setSummary(theme.id, it, now())
                            written++
                        }
                    }
            }
            Outcome.Written(written)
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not turn cancellation into ModelFailed.
            throw e
        } catch (e: Exception) {
            // Any failure ends this run; the remaining themes wait for the next one.
            Outcome.ModelFailed(written)
        }
    }

    private suspend fun plan(themeIds: List<String>, limit: Int): List<MindNode> {
        // A zero or negative limit gives an empty plan, so invoke returns Written(0).
        if (limit <= 0) return emptyList()
        val themes = mindMapRepository.themes().first()
        val byId = themes.associate { it.node.id to it.node }
        // Keeps first-insertion order and drops duplicates: with themeIds [b] and themes needing
        // summaries [a, b], the order is b, a.
        val ordered = LinkedHashSet<String>()
        // Requested ids the repository does not know are ignored.
        themeIds.forEach { id -> if (id in byId) ordered.add(id) }
        themes.filter { needsSummary(it.node) }.forEach { ordered.add(it.node.id) }
        return buildList {
            for (id in ordered) {
                // Only themes with recordings count toward the limit; limit 3 over [x (no
                // recordings), a, b, c] gives [a, b, c].
                if (size >= limit) break
                // A theme without recordings has nothing for the model to read.
                if (ThemeSummaryPrompt.recordings(mindMapRepository.links(id).first()).isNotEmpty()) {
                    // Cannot throw, since every id in ordered came from byId.
                    add(byId.getValue(id))
                }
            }
        }
    }

    // True when the summary is flagged stale or was never written.
    private fun needsSummary(theme: MindNode): Boolean =
        theme.summaryStale || theme.summary == null

    // Both variants carry the number of summaries written before the run ended.
    sealed interface Outcome {
        data class Written(val count: Int) : Outcome
        data class ModelFailed(val count: Int) : Outcome
    }

    companion object {
        /**
         * Token cap passed to every model call.
         */
        private const val MAX_TOKENS = 320

        /** Default number of themes summarized per run. */
        const val PER_FINISH = 3
    }
}
