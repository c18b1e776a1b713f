/*
 * Holds shared compile-time values: Long intervals, backend URLs derived from one base, status and
 * request codes, key and extra names, and response codes kept as strings.
 */
package com.elbeno.android.domain.util

const val SPLASH_TIME = 2000L

const val PRODUCT_ID = "vsim.viberphonenumber.purchased"

/**
 * Interval to reload the delete date
 */
const val RELOAD_DELETE_INTERVAL = 1000L
/**
 * Interval to reload the purchase status
 */
const val RELOAD_PURCHASE_INTERVAL = 1000L


const val UPDATE_INTERVAL = 10*1000L

const val API_BASE_URL = "https://api.backend.example/"

/**
 * Built by compile-time concatenation, so changing API_BASE_URL moves both pages.
 */
const val USER_AGREEMENT_URL = API_BASE_URL + "vsim/frontAndroid/policy.html"
const val HOW_TO_USE_URL = API_BASE_URL + "vsim/frontAndroid/howtouse_VI.html"

const val CONTACT_EMAIL = "contact@mail.example"

const val STATUS_TIMEOUT = -1
const val STATUS_WAITING = 0
const val STATUS_SUCCESS =  1

const val REQUEST_CODE_PURCHASE_NUMBER = 1

const val KEY_DELETED_NUMBER_ID = "key_deleted_number_id"
const val KEY_DELETE_TIME = "key_delete_time"

const val EXTRA_COUNTRY = "extra_country"
const val EXTRA_TITLE = "extra_title"
const val EXTRA_URL = "extra_url"
const val EXTRA_TOKEN = "extra_token"

/**
 * These are strings, so String.isSuccessful compares the reply text with RESPONSE_SUCCESS.
 */
const val RESPONSE_ERROR_UNEXPECTED = "0"
const val RESPONSE_SUCCESS = "1"
const val RESPONSE_ERROR_REQUEST = "2"
const val RESPONSE_ERROR_TRY_AGAIN = "3"
const val RESPONSE_ERROR_WAIT = "4"
