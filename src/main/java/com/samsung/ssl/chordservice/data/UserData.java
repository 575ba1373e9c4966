/*
 * Groups the join and leave messages. Each one carries a copy made with User's copy constructor,
 * so later setter calls on the original user don't change the message.
 */
package com.samsung.ssl.chordservice.data;

public class UserData {

	public static class UserJoin extends UserState {

		private static final long serialVersionUID = 1L;

		public UserJoin(User user) {
			super(user);
		}

	}

	public static class UserLeave extends UserState {
		
		private static final long serialVersionUID = 1L;

		public UserLeave(User user) {
			super(user);
		}

	}

	public static abstract class UserState extends Data {

		private static final long serialVersionUID = 1L;
		public final User user;

		public UserState (User user) {
			this.user = new User(user);
		}
	}
}
