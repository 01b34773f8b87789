package app.common

import app.audio.CurveData
import app.audio.PeqConfig
import audio.PEQParam as Influence

/** 无滤波器时：无 PeqParam */
fun CurveData.fromFilter(): MeasureCurve =
    MeasureCurve(name = name, curve = curve, influence = null)

/** 有滤波器时：从 PeqConfig 构建 */
fun PeqConfig.fromFilterPair(): MeasureCurve =
    MeasureCurve(name = this.curveData.name, curve = this.curveData.curve,
        influence = Influence(q = param.q, freq = param.freq, gain = param.boost))
