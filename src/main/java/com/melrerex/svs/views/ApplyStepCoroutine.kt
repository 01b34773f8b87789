/*
 * Forwards the record to the fragment view model's applyPeq, with no delay or checks.
 */
package com.melrerex.svs.views

import app.audio.RecordSetting

internal fun applyStepCoroutine(fragment: DorreLinMainFragment, record: RecordSetting) {
    fragment.vm.applyPeq(record)
}
