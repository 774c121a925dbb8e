package com.dalvedor.tester

/** A non-2xx answer of the tester service: its HTTP status and the body's "error" text. */
class ApiException(val status: Int, message: String) : Exception(message)
