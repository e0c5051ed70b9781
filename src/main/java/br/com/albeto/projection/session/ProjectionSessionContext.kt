package br.com.albeto.projection.session

import br.com.albeto.projection.dash.AaFrame
import br.com.albeto.projection.dash.DashSelection

// Context across one projection session: the dashes selected for it, its [link], the session
// [config] (provisional until [freeze]) and a [phoneTouch] latch.
class ProjectionSessionContext(
    val dashes: DashSelection = DashSelection.KEEP_ACTIVE,
    // Diagnostic sink handed to the link.
    log: (String) -> Unit = { },
) {
    val link = AaLink(log)

    // Default = the provisional init (fields meaningful only after freeze).
    @Volatile
    var config: AaSessionConfig = AaSessionConfig.DEFAULT
        private set

    // Plain volatile write: the last call wins, and aaVideo reads see the new config without
    // locking.
    fun freeze(config: AaSessionConfig) {
        this.config = config
    }

    @Volatile var phoneTouch: Boolean = false

    // The video frame of the current config — see [AaFrame].
    val aaVideo: AaFrame
        get() = config.video
}
