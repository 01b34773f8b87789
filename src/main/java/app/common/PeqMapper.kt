package app.common

import app.audio.CurveData
import app.audio.PeqConfig

/** 无滤波器时：无 PeqParam */
fun CurveData.fromFilter(): MeasureCurve =
    MeasureCurve(name = name, curve = curve, peqParam = null)

/** 有滤波器时：从 PeqConfig 构建 */
fun PeqConfig.fromFilterPair(): MeasureCurve =
    MeasureCurve(name = this.curveData.name, curve = this.curveData.curve, peqParam = param)
