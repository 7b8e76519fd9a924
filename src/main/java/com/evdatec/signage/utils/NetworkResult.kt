/*
 * Describes a network call's state: Success carries data, Error a message and optional data, and
 * Loading carries neither.
 */
package com.evdatec.signage.utils

sealed class NetworkResult<T>(val data: T?, val message: String?) {

    class Success<T>(data: T) : NetworkResult<T>(data, null)

    class Error<T>(message: String, data: T? = null) : NetworkResult<T>(data, message)

    class Loading<T> : NetworkResult<T>(null, null)

}
