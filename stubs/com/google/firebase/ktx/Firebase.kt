// Stand-in for Firebase's ktx entry point (a reporting service that is not rebuilt here).
package com.google.firebase.ktx

object Firebase
