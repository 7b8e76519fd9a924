/*
 * Declares an empty singleton object that has no members or state.
 */
package com.evdatec.signage.utils

object MediaSourceManager
