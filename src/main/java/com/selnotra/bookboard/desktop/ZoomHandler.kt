/*
 * Float callback passing each value straight to the model's setZoomTo.
 */
package com.selnotra.bookboard.desktop

internal class ZoomHandler(private val model: AppModel) : (Float) -> Unit {
    override fun invoke(value: Float) {
        model.setZoomTo(value)
    }
}
