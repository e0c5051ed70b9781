/*
 * Tells whether a stop came from the application or from the notification.
 */
package com.albeto.apphost.shell

enum class StopOrigin { APPLICATION, NOTIFICATION }
