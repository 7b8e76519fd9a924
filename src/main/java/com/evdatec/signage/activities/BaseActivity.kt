/*
 * Common base of the app's plain activities.
 */
package com.evdatec.signage.activities

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
