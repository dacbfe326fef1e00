package com.zentetix.framework;

/**
 * What the booking box of a course offers the user, from the user's status and the course's
 * booking status (see BookingDetailActivity.getStatus).
 */
public enum UserStatusPolicy {
	/** Not logged in (or no InForYou session): the button leads to the login. */
	UNDEFINED,
	/** Places are free: the user can book. */
	BOOKABLE,
	/** The user waits in the queue and can leave it. */
	ENQUEUED,
	/** The course is full but has a queue the user can join. */
	QABLE,
	/** The user has booked and can cancel. */
	BOOKED,
	/** The user has booked and can check in now. */
	CHECKABLE,
	/** The user has checked in. */
	CHECKEDIN,
	/** Bookings are closed. */
	EXPIRED
}
