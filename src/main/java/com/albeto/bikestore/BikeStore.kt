package com.albeto.bikestore

/**
 * The per-bike store: [dashMemory] remembers what each dash slot recorded,
 * [picture] holds the picture preferences, and [margins] the screen margins.
 * [panelToMatch] combines the dash memory and picture preferences into a
 * [PanelMatch].
 */
class BikeStore(bikeFile: KeyValueStore, marginsFile: KeyValueStore) {

    /**
     * Dash memory and picture preferences share the bike file; margins live in their own file.
     */
    private val dashMemory = DashMemory(bikeFile)
    private val picture = PicturePreferences(bikeFile)
    private val margins = ScreenMargins(marginsFile)

    /**
     * Each accessor returns the same instance every call, so DashMemory's lock covers every caller
     * of this store.
     */
    fun dashMemory(): DashMemory = dashMemory

    fun picture(): PicturePreferences = picture

    fun margins(): ScreenMargins = margins

    /**
     * The panel match for [profilePanel], compared against the canvas size
     * remembered for [slot].
     */
    @JvmOverloads
    fun panelToMatch(profilePanel: CanvasSize?, slot: DashSlot = DashSlot.LAST): PanelMatch =
        picture.panelToMatch(dashMemory.canvasSize(slot), profilePanel)
}
