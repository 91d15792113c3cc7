package io.ralbetia.models.frontend.payment

/**
 * A card as typed in the card form; expiration is "MMYY".
 */
class PaymentCard(val number: String, val expiration: String, val securityCode: String, var name: String = "")
