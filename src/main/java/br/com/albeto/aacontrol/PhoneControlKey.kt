package br.com.albeto.aacontrol

import br.com.albeto.handlebar.HandlebarAction

/**
 * The key vocabulary of the phone's control pad. Each key has the id the
 * phone sends, the handlebar action it drives, and whether it needs a focused
 * item (i.e. is refused in touch mode).
 */
enum class PhoneControlKey(val id: String, val action: HandlebarAction, val needsFocus: Boolean) {
    /**
     * needsFocus marks keys that move or use the focused item. BACK and MAP lack it, so they pass
     * in touch mode.
     */
    PREVIOUS("previous", HandlebarAction.KNOB_BACK, true),
    NEXT("next", HandlebarAction.KNOB_FORWARD, true),
    SELECT("select", HandlebarAction.SELECT, true),
    BACK("back", HandlebarAction.BACK, false),
    MAP("map", HandlebarAction.MAP, false),
    UP("up", HandlebarAction.DPAD_UP, true),
    DOWN("down", HandlebarAction.DPAD_DOWN, true),
    LEFT("left", HandlebarAction.DPAD_LEFT, true),
    RIGHT("right", HandlebarAction.DPAD_RIGHT, true),
    ;

    companion object {
        /** Resolve a supplied id; null for anything unknown — never a crash. */
        fun ofId(id: String?): PhoneControlKey? = entries.firstOrNull { it.id == id }
    }
}
