// Stand-in for Firebase's core (a reporting service that is not rebuilt here): only the member
// the app calls.
package com.google.firebase

import android.content.Context

object FirebaseApp {
    fun initializeApp(context: Context): FirebaseApp = this
}
