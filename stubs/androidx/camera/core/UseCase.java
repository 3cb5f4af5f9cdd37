// Stand-in for CameraX's UseCase (androidx.camera.core; the camera is a device): what a
// ProcessCameraProvider binds to a lifecycle owner.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    LifecycleOwner owner;

    public void bind(LifecycleOwner owner) { this.owner = owner; }
}
