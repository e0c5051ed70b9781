package br.com.albeto.projection.session

// The callbacks the session delivers key, scroll, touch and day/night events to.
class AaSinks(
    val key: (keycode: Int) -> Unit,
    val scroll: (Int) -> Unit,
    val touch: (action: Int, pointerId: Int, x: Int, y: Int) -> Unit,
    // true = NIGHT, false = DAY
    val night: (night: Boolean) -> Unit,
)
