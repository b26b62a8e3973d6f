package com.evtalio.app.ui

/** A field of the email template. */
enum class TemplateField { Subject, Body }
