/*
 * Callbacks for update progress: status text, errors and progress counts, the latter two tagged
 * with a property type.
 */
package app.common;

import com.tellefen.tymappplatform.utils.TAPropertyType;

public interface OtaListener {
    void onStatus(String status);

    void onError(TAPropertyType propertyType, Exception exception);

    void onProgress(TAPropertyType propertyType, int progress, long total, String message);
}
