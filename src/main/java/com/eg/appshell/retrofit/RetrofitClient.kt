/*
 * Declares an empty singleton object with no members or configuration.
 */
package com.eg.appshell.retrofit

object RetrofitClient {

}
