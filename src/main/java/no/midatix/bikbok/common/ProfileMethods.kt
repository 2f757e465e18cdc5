/*
 * Reads the first Profile record held by Memory for the given context; the result may be null.
 */
package no.midatix.bikbok.common

import android.content.Context
import no.midatix.bikbok.login.model.Profile
import no.midatix.memoryorm.Memory

fun getProfile(context: Context): Profile? = Memory(context)
        .fetchFirst(Profile::class.java)
