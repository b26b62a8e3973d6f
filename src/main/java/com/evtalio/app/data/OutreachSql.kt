package com.evtalio.app.data

/** Statements kept outside the @Dao. */
object OutreachSql {
    /**
     * Give a *scheduled* email its own copy. Guarded on 'scheduled' so it can't rewrite a row
     * that already sent or is sending. Clears aiTailor so the engine doesn't tailor it on send.
     */
    const val SET_COPY =
        "UPDATE outreach SET subject = :subject, body = :body, aiTailor = 0 " +
            "WHERE id = :id AND status = 'scheduled'"
}
