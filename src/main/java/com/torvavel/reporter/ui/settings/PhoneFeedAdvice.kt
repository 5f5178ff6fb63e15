package com.torvavel.reporter.ui.settings

/** What to tell the user about this phone's feed. */
sealed interface PhoneFeedAdvice {
    /** Text-message access has not been granted yet. */
    data object AskForPermission : PhoneFeedAdvice

    /** Access is granted but the phone is not paired yet. */
    data object OfferToConnect : PhoneFeedAdvice

    /** Messages are queued and there has been no recent contact to send them to. */
    data class Stuck(val queued: Int) : PhoneFeedAdvice

    /** Granted and paired, with nothing queued or with recent contact. */
    data object Working : PhoneFeedAdvice
}
