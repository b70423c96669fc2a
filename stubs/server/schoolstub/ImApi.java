/*
 * Stand-in for the app's backend, used by the tests (not part of the app).
 * The instant-messaging side of the backend: the XMPP accounts (XmppServer) of every app account,
 * user profiles for the IM screens, and the pushes the backend sends over XMPP when its data
 * changes.
 *   POST /ibc-user/mobile/user/getUserByUserIdList  userId (repeated) -> data[BaseUser]
 *   POST /ibc-user/mobile/user/getUsersByPhone      phoneNo -> data[BaseUser] (signed in)
 *   GET  /stub/systemMessage?schoolId=S&msg=M      the stand-in's own (a school's administrator
 *        posting a system message): stored for getSystemMsg and pushed as $SYSMSG$ to the
 *        school's users -> {status, data: the message}
 */
package schoolstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

final class ImApi implements StubServer.Area {

	private final Gson gson = new Gson();

	ImApi(SchoolState state) throws IOException {
		XmppServer.accounts(state);
	}

	@Override
	public Object route(Req r, SchoolState s) throws IOException {
		switch (r.path) {
		case "/ibc-user/mobile/user/getUserByUserIdList": {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (String id : r.params("userId")) {
				Map<String, Object> u = s.baseUser(id.contains("@") ? id.substring(0, id.indexOf('@')) : id);
				if (u != null) {
					out.add(u);
				}
			}
			return SchoolState.ok(out);
		}
		case "/ibc-user/mobile/user/getUsersByPhone":
			if (s.sessionOf(r) == null) {
				return SchoolState.noSession();
			}
			return SchoolState.ok(s.baseUsersByPhone(r.text("phoneNo")));
		case "/stub/systemMessage": {
			List<String> userIds = new ArrayList<String>();
			Map<String, Object> m = s.addSystemMessage(r.text("schoolId"), r.text("msg"), userIds);
			XmppServer.push(userIds, "$SYSMSG$", gson.toJson(m), null);
			return SchoolState.ok(m);
		}
		default:
			return null;
		}
	}
}
