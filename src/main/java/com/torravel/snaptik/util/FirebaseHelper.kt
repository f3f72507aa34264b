package com.torravel.snaptik.util

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.torravel.snaptik.data.User
import java.util.Date

/**
 * The signed-in user's record in the "users" collection, one document per uid, with the fields
 * "vip" (Boolean) and "lastOnline" (String, a DateTimeUtil date). Writes merge into the document,
 * so they also create it.
 */
object FirebaseHelper {
    private const val TAG = "FirebaseHelper"
    private const val COLLECTION_USERS = "users"
    private const val FIELD_VIP = "vip"
    private const val FIELD_LAST_ONLINE = "lastOnline"

    private fun userDocument(uid: String): DocumentReference =
        FirebaseFirestore.getInstance().collection(COLLECTION_USERS).document(uid)

    private fun write(uid: String, fields: Map<String, Any>) {
        userDocument(uid).set(HashMap(fields), SetOptions.merge())
            .addOnFailureListener { e -> Log.w(TAG, "write of $fields for $uid failed", e) }
    }

    fun setVip(uid: String, isVip: Boolean) {
        write(uid, mapOf(FIELD_VIP to isVip))
    }

    fun setLastOnline(uid: String, day: String) {
        write(uid, mapOf(FIELD_LAST_ONLINE to day))
    }

    /**
     * Gives the stored user, or a new User when there is no document yet. Nothing is called back
     * when the read fails.
     */
    fun getUserData(uid: String, callback: (User) -> Unit) {
        userDocument(uid).get()
            .addOnSuccessListener { snapshot ->
                callback(toUser(snapshot))
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "read of $uid failed", e)
            }
    }

    /** First login: the record is marked online today; its VIP state stays as pushed. */
    fun initUser(uid: String) {
        setLastOnline(uid, DateTimeUtil.convertDateToString(Date()))
    }

    private fun toUser(snapshot: DocumentSnapshot): User {
        val user = User()
        if (snapshot.exists()) {
            user.isVip = snapshot.getBoolean(FIELD_VIP) ?: false
            user.lastOnline = snapshot.getString(FIELD_LAST_ONLINE) ?: ""
        }
        return user
    }
}
