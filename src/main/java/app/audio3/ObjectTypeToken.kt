/*
 * Subclassing TypeToken captures Any as the target type for Gson.
 */
package app.audio3

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
