/*
 * Draws the second first-run step: a setup progress readout, explanatory text and a footer whose
 * main button depends on `state.footer`. `GettingReadyScreen` chooses the footer: the two
 * microphone-permission footers go to `MicrophoneAsk`, and every other footer goes to
 * `DockedFooter` with an action picked per footer kind. The body is passed to `FirstFit` in two
 * versions, default then tight, and the first one that fits the pane's viewport is shown.
 * `GettingReadyBody` orders its parts differently before and after `state.ready`. `SetupBar` shows
 * the exact percent but tells accessibility services only the 10% bucket, while `BytesRow` and
 * `StatusRow` add the details.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.stateDescription
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.presentation.firstrun.FirstRunActions
import com.lansavio.presentation.firstrun.FirstRunFooter
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.firstrun.SetupProgress
import com.lansavio.ui.R
import com.lansavio.ui.components.DockedFooter
import com.lansavio.ui.components.MicrophoneAsk
import com.lansavio.ui.components.MicrophoneRequest
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.DotoNumber
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/**
 * 첫 실행 화면 2 "Getting ready": 준비 진행 상황과 푸터 버튼을 그린다.
 */
@Composable
fun GettingReadyScreen(
  state: FirstRunUiState,
  actions: FirstRunActions,
  microphone: MicrophoneRequest,
  onRecord: () -> Unit,
  acceptsTap: () -> Boolean,
) {
  val context = LocalContext.current
  val sizeLabel = rememberSizeLabel()
  // Every string on this screen comes from `copy`, which is built from the state and the
  // remembered size label, so text changes follow state changes.
  val copy = firstRunCopy(state, sizeLabel)

  val modifier = Modifier.firstRunRoot("fr_screen_2")
  OnboardingStepLayout(
    modifier = modifier,
    header = { compact -> FirstRunPageDots(state.page, compact) },
    footer = {
      // 마이크 권한이 필요한 푸터는 MicrophoneAsk 가 그린다.
      if (
        state.footer == FirstRunFooter.ALLOW_MICROPHONE ||
        state.footer == FirstRunFooter.OPEN_APP_SETTINGS
      ) {
        MicrophoneAsk(
          state.microphone,
          microphone,
          acceptsTap = acceptsTap,
          modifier = Modifier.testTag("fr_primary"),
        )
      } else {
        // The keys include `state`, so the lambda is rebuilt whenever the footer changes and never
        // acts on an outdated `state.footer`.
        val onPrimary: () -> Unit = remember(state, onRecord, context, actions) {
          {
            when (state.footer) {
              FirstRunFooter.RECORD -> onRecord()
              FirstRunFooter.OPEN_STORAGE_SETTINGS -> openStorageSettings(context)
              // Both a failed setup and a pending download are handled by calling
              // `actions.retry()`.
              FirstRunFooter.TRY_AGAIN,
              FirstRunFooter.DOWNLOAD -> actions.retry()
              // These branches keep the `when` covering every footer value. The `if` above already
              // sends both values to `MicrophoneAsk`, so they cannot be reached here.
              FirstRunFooter.ALLOW_MICROPHONE,
              FirstRunFooter.OPEN_APP_SETTINGS -> Unit // 위에서 처리
            }
          }
        }
        DockedFooter(
          primary = copy.primary.text(),
          onPrimary = onPrimary,
          caption = copy.caption.map { it.text() },
          enabled = state.primaryEnabled,
          acceptsTap = acceptsTap,
          modifier = Modifier.testTag("fr_primary"),
        )
      }
    },
  ) { pane ->
    // 첫 번째로 들어맞는 배치를 쓴다: 기본 배치, 그다음 빡빡한 배치.
    FirstFit(
      pane.viewport,
      listOf<@Composable () -> Unit>(
        { GettingReadyBody(state, copy, actions, pane.compact, tight = false) },
        { GettingReadyBody(state, copy, actions, pane.compact, tight = true) },
      ),
    )
  }
}

/**
 * 본문 (제목 ~ 보조 링크). compact 면 간격이 한 칸씩 줄고, tight 면 더 줄며
 * 아웃라인 버튼이 있을 때 바이트 행이 빠진다.
 */
@Composable
private fun GettingReadyBody(
  state: FirstRunUiState,
  copy: FirstRunCopy,
  actions: FirstRunActions,
  compact: Boolean,
  tight: Boolean,
) {
  copy.title?.let { Text(it.text(), color = Grille.colors.ink, style = Grille.type.title) }
  // Before ready, the body text sits above the progress bar. After ready, the same `copy.body` is
  // drawn below the bar instead.
  if (!state.ready) {
    copy.body?.let {
      Spacer(Modifier.height(GrilleSpace.s))
      Text(it.text(), color = Grille.colors.ash, style = Grille.type.body)
    }
  }
  // The gap shrinks one step at a time: `l` normally, `m` when compact, and `s` when tight,
  // whether or not compact is also set.
  Spacer(Modifier.height(if (tight) GrilleSpace.s else if (compact) GrilleSpace.m else GrilleSpace.l))
  SetupBar(state)
  Spacer(Modifier.height(if (tight) GrilleSpace.s else GrilleSpace.m))

  if (state.ready) {
    copy.body?.let { Text(it.text(), color = Grille.colors.ash, style = Grille.type.body) }
    copy.quiet?.let { quiet ->
      Spacer(Modifier.height(GrilleSpace.s))
      QuietLink(
        label = quiet.text(),
        onClick = remember(state, actions) { { quietTap(state.quiet, actions) } },
      )
    }
    // The ready layout ends here, so the bytes row, status row, outline button and notes are never
    // shown once setup is ready.
    return
  }

  val par = copy.part
  val progress = state.progress
  // The bytes row needs both a part label and progress. In the tight layout it is also dropped
  // when an outline button exists, so tight with an outline shows no bytes row.
  val byte = par != null && progress != null && !(tight && copy.outline != null)
  // The `checkNotNull` calls repeat null checks already made in `byte`, so they pass whenever this
  // line runs.
  if (byte) BytesRow(checkNotNull(par), checkNotNull(progress))
  // The row appears if either text exists. A missing status is drawn as empty text, so the quiet
  // link keeps its place.
  val status = copy.status != null || copy.quiet != null
  if (status) {
    StatusRow(
      status = copy.status?.text(),
      quiet = copy.quiet?.text(),
      onQuiet = remember(state, actions) { { quietTap(state.quiet, actions) } },
    )
  }
  copy.outline?.let { outline ->
    if (byte || status) Spacer(Modifier.height(GrilleSpace.s))
    PillButton(
      label = outline.text(),
      onClick = remember(actions) { actions::useMobileData },
      modifier = Modifier.testTag("fr_outline"),
      kind = PillKind.Outline,
    )
  }
  // Each note gets its own gap above it: `s` when compact, `m` otherwise.
  copy.notes.forEach { note ->
    Spacer(Modifier.height(if (compact) GrilleSpace.s else GrilleSpace.m))
    Text(note.text(), color = Grille.colors.ash, style = Grille.type.body)
  }
}

/**
 * 진행 선: 퍼센트 숫자와 점 진행 바. 접근성에는 10% 단위로 내린 값만 알린다.
 */
@Composable
private fun SetupBar(state: FirstRunUiState) {
  val progress = state.progress
  if (state.ready) {
    // 준비가 끝나면 진행 바는 꽉 찬 채로 두고 접근성에서는 감춘다.
    DotProgress(progressFraction = 1f, modifier = Modifier.clearAndSetSemantics { })
    return
  }
  // Without progress, the readout shows 0% and names the SPEECH part.
  val percent = progress?.percent ?: 0
  val part = progress?.part ?: FirstRunPart.SPEECH
  // Keyed by the 10% bucket and the part, so the announcement and range info change only when
  // either changes. For example, 37 to 39 keeps the same SpokenBar, and 39 to 40 makes a new one.
  val spoken = remember(spokenPercent(percent), part) { SpokenBar.of(percent, part) }
  // The announcement uses `spoken.part` and `spoken.ten` rather than the live values, so at 37% it
  // reads 30.
  val stateText = stringResource(R.string.g_fr_progress_cd, stringResource(partLabel(spoken.part)), spoken.ten)
  Column(
    modifier = Modifier.clearAndSetSemantics {
      // The range value is the bucket as a fraction, for example 30 becomes 0.3. The polite live
      // region announces changes without interrupting current speech.
      progressBarRangeInfo = ProgressBarRangeInfo(spoken.ten / 100f, 0f..1f)
      stateDescription = stateText
      liveRegion = LiveRegionMode.Polite
    },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The visible number uses the exact percent, so 37 is shown even while accessibility reports
    // 30.
    DotoNumber(
      text = stringResource(R.string.g_onb_percent, percent),
      style = Grille.type.displayNumber,
    )
    Spacer(Modifier.height(GrilleSpace.s))
    // The dot bar follows `progress.fraction` rather than `percent`, and stays empty when there is
    // no progress.
    DotProgress(progressFraction = progress?.fraction ?: 0f)
  }
}

/**
 * 바이트 행: 왼쪽에 파트 이름, 오른쪽에 `{받은 MB} / {전체 MB}`.
 */
@Composable
private fun BytesRow(part: CopyRes, progress: SetupProgress) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight makes the part label fill the free width, which pushes the megabyte text to the
    // right edge.
    Text(part.text(), modifier = Modifier.weight(1f), color = Grille.colors.ink, style = Grille.type.body)
    // Division is by decimal megabytes and the result is truncated, so 2,499,999 bytes done shows
    // as 2.
    Text(
      text = stringResource(
        R.string.g_onb_megabytes,
        (progress.bytesDone / BYTES_PER_MB).toInt(),
        (progress.bytesTotal / BYTES_PER_MB).toInt(),
      ),
      color = Grille.colors.ash,
      style = Grille.type.body.copy(fontFeatureSettings = "tnum"),
    )
  }
}

/**
 * 상태 행: 상태 글과, 있으면 같은 줄에 조용한 링크.
 */
@Composable
private fun StatusRow(
  status: String?,
  quiet: String?,
  onQuiet: () -> Unit,
) {
  // The minimum height keeps the row at touch-target size, so an inline quiet link is large enough
  // to tap.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = GrilleSpace.touch),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = status.orEmpty(),
      modifier = Modifier.weight(1f),
      color = Grille.colors.ash,
      style = Grille.type.body,
    )
    if (quiet != null) QuietLink(quiet, onQuiet, true)
  }
}

/** 퍼센트를 0..100 으로 묶고 10 단위로 내린다. */
fun spokenPercent(percent: Int): Int = percent.coerceIn(0, 100) / 10 * 10

/**
 * A decimal megabyte, 1,000,000 bytes, is used rather than 1,048,576, so 1,500,000 bytes shows as
 * 1.
 */
private const val BYTES_PER_MB = 1_000_000L
