package app.chart

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData

/** The data sets a chart shows: the chart library's LineData. */
typealias ChartDataSets = LineData

/** One chart point: the chart library's Entry. */
typealias ChartEntry = Entry
