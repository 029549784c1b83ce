/*
 * Puts objects with saved true ahead of the rest; a missing saved counts as false.
 */
package cz.brivotra.strazce

import org.json.JSONObject

class SavedFirstComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.optBoolean("saved"), a.optBoolean("saved"))
}
