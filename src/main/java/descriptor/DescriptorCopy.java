package descriptor;

import java.util.List;

import kotlin.Pair;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

import q8.c0_2;

/**
 * A callable member descriptor that can return a copy of itself with replaced receivers, type
 * parameters and user data.
 */
public interface DescriptorCopy extends CallableMemberDescriptor {
    DescriptorCopy withParameters(
            c0_2 wrappedDispatchReceiver,
            List wrappedTypeParameters,
            c0_2 wrappedExtensionReceiver,
            Pair wrappedUserDataKey
    );
}
