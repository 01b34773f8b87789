/*
 * Declares a callable member descriptor that can produce a copy of itself with a given dispatch
 * receiver, type parameters, extension receiver and user data pair.
 */
package descriptor;

import java.util.List;

import kotlin.Pair;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface DescriptorCopy extends CallableMemberDescriptor {
    DescriptorCopy withParameters(
            KotlinType wrappedDispatchReceiver,
            List wrappedTypeParameters,
            KotlinType wrappedExtensionReceiver,
            Pair wrappedUserDataKey
    );
}
