package com.lansavio.domain.usecase.place

import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.place.LocationFix
import com.lansavio.domain.place.PhoneCountry
import com.lansavio.domain.place.PlaceNames
import com.lansavio.domain.repository.TranscriptionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Fills in [RecordingPlace] for a recording made without one.
 */
class SaveRecordingPlaceUseCase(
    private val takeLocationFix: TakeLocationFixUseCase,
    private val gazetteer: Gazetteer,
    private val transcriptionRepository: TranscriptionRepository,
    private val phoneCountry: PhoneCountry,
) {
    sealed interface Outcome {
        /** The recording got its place; [step] is the step that provided the fix. */
        data class Saved(
            val step: TakeLocationFixUseCase.Step,
            val accuracyMeters: Float?,
            val named: Boolean,
            /** A gazetteer failure swallowed in order to keep the fix; null when the name came home. */
            val listFailure: Throwable? = null,
        ) : Outcome

        /** No fix was found. */
        data object NoFix : Outcome

        /** The recording already has a place. */
        data object Kept : Outcome

        /** The recording no longer exists. */
        data object Gone : Outcome

        /** A fix existed, and could not be written down. */
        data class NotSaved(val cause: Throwable) : Outcome
    }

    suspend operator fun invoke(sessionId: String, startedAtNanos: Long): Outcome {
        // Checked up front: there is no point asking for a fix if the recording
        // has disappeared or already has a place.
        val session = transcriptionRepository.getSession(sessionId).first()
            ?: return Outcome.Gone
        // An existing place is never replaced.
        if (session.place != null) return Outcome.Kept

        val found = takeLocationFix(startedAtNanos) ?: return Outcome.NoFix

        // A second look, after the fix has arrived: the recording could have
        // been deleted while we waited.
        if (transcriptionRepository.getSession(sessionId).first() == null) return Outcome.Gone

        val fix = found.fix
        // A null name has two causes. With a null listFailure, the lookup worked but no candidate
        // qualified. With a listFailure, the lookup threw.
        val (name, listFailure) = try {
            nameOf(fix) to null
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation ends the call instead of being saved as a naming failure.
            throw cancelled
        } catch (trouble: Exception) {
            // The name is a nicety, and the fix is not: lose the name rather
            // than the whole answer — and report the failure.
            null to trouble
        }

        // A failed write comes back as a Result failure and is reported as NotSaved, not thrown.
        return transcriptionRepository.setPlace(
            sessionId,
            RecordingPlace(
                latitude = fix.latitude,
                longitude = fix.longitude,
                accuracyMeters = fix.accuracyMeters,
                name = name,
            ),
        ).fold(
            onSuccess = { Outcome.Saved(found.step, fix.accuracyMeters, name != null, listFailure) },
            onFailure = { Outcome.NotSaved(it) },
        )
    }

    /**
     * Returns null when no candidate is chosen. Gazetteer errors propagate to the caller, which
     * keeps the fix unnamed.
     */
    private suspend fun nameOf(fix: LocationFix): String? {
        val name = PlaceNames.choose(
            latitude = fix.latitude,
            longitude = fix.longitude,
            candidates = gazetteer.placesNear(fix.latitude, fix.longitude, 25000.0),
        ) ?: return null
        // The stored form depends on the phone's country code, so one place may be stored
        // differently on phones set to different countries.
        return PlaceNames.storedName(name, phoneCountry.code())
    }
}
