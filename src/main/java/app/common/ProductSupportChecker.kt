/*
 * Decides whether a product model supports a feature. For one model the answer also depends on the
 * current build configuration.
 */
package app.common

import com.melrerex.svs.model.AppBuildConfigType
import com.melrerex.svs.model.TAPSystemProductType

/**
 * 产品型号支持检测工具
 * 用于检测传入的产品型号是否支持一些功能，
 *
 */


abstract class ProductSupportChecker {
    companion object {
        /**
         * 检测产品型号是否支持
         * @param productInfo 产品信息
         * @return 如果产品型号支持返回 true，否则返回 false
         */
        @JvmStatic
        fun isSupported(productInfo: TAPSystemProductType): Boolean {

            // Example: SVS_3K_MICRO_REVOLUTION is supported only when the current build type is
            // neither QA nor AppStore.
            if (productInfo == TAPSystemProductType.SVS_3K_MICRO_REVOLUTION){
                // QA 和 AppStore 构建下不支持
                 return !listOf(AppBuildConfigType.QA, AppBuildConfigType.AppStore).contains(AppBuildConfigType.current)
            }else{
                // Any other model is supported only if it is one of the six listed here; every
                // other value returns false.
                return listOf<TAPSystemProductType>(
                    TAPSystemProductType.SVS_SB_17_ULTRA,
                    TAPSystemProductType.SVS_PB_17_ULTRA,
                    TAPSystemProductType.SVS_SB_5000,
                    TAPSystemProductType.SVS_PB_5000,
                    TAPSystemProductType.SVS_SB_3000_REVOLUTION ,
                    TAPSystemProductType.SVS_PB_3000_REVOLUTION ,
                ).contains(productInfo)
            }
        }
    }
}
