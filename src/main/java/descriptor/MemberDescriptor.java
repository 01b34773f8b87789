package descriptor;

import g7.b_2;

/**
 * Declares no members of its own beyond those inherited from b_2.
 */
public interface MemberDescriptor extends b_2 {
}
