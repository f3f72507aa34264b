// Stand-in for the Cloud Functions KTX extension com.google.firebase.functions.ktx.functions
// (firebase-functions-ktx). The real library is not available here.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
