package descriptor;

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptorNonRoot;

/**
 * Declares no members of its own beyond those inherited from DeclarationDescriptorNonRoot.
 */
public interface MemberDescriptor extends DeclarationDescriptorNonRoot {
}
