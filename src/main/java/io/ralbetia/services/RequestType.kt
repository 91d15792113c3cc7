/*
 * The kind of timing a ride search request asks for.
 */
package io.ralbetia.services

/**
 * NEXT_SERVICE asks for the next rides from now; SCHEDULED for rides at the requested dates.
 */
enum class RequestType {
    NEXT_SERVICE,
    SCHEDULED
}
