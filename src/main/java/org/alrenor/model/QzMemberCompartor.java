package org.alrenor.model;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders members so owners come first and the rest follow by name, using the default-locale
 * Collator held by each comparator instance.
 */
public class QzMemberCompartor implements Comparator<QzMember> {

	Collator ca = Collator.getInstance();

	@Override
	public int compare(QzMember lhs, QzMember rhs) {
		int result = -1;
		if (lhs != null) {
			if (rhs == null) {
				result = 1;
			} else {
				// A left owner gives -1 even against another owner, and a null left member also
				// gives -1.
				if (lhs.isOwner()) {
					result = -1;
				} else {
					if (rhs.isOwner()) {
						result = 1;
					} else {
						if (lhs.getName() != null) {
							if (rhs.getName() == null) {
								result = 1;
							} else {

								result = ca.compare(lhs.getName(),
										rhs.getName());
							}
						} else if (rhs.getName() == null) {
							result = 0;
						}
					}
				}
			}
		}
		return result;
	}
}
