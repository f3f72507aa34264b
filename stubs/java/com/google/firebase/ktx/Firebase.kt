// Stand-in for the Firebase KTX entry point com.google.firebase.ktx.Firebase (firebase-common-ktx).
// The real library is not available here; extension properties such as Firebase.functions hang
// off this object.
package com.google.firebase.ktx

object Firebase
