/*
 * Forwards the record to the fragment view model's applyCurve, with no delay or checks.
 */
package com.melrerex.svs.views

import app.audio.RecordSetting

internal fun applyStateCoroutine(fragment: DorreLinMainFragment, record: RecordSetting) {
    fragment.vm.applyCurve(record)
}
