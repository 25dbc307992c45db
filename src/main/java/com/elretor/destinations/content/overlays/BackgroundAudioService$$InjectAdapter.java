/*
 * Dagger 1 binding for BackgroundAudioService that builds it through its no-argument constructor
 * and fills its two injected fields. The linker first resolves the MediaPlaybackManager and
 * OverlayFactory bindings in attach(); injectMembers() then copies their current values into the
 * service's package-visible fields. attach() must run before get() or injectMembers(), since both
 * read the bindings it sets.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class similar to code-generation which injects the properties of the BackgroundAudioService object. See {@link dagger.ObjectGraph} for more information.<br>
 * <br>
 * The MediaPlaybackManager and OverlayFactory are injected.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements
                                                                                                MembersInjector<BackgroundAudioService>,
                                                                                                Provider<BackgroundAudioService> {
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<OverlayFactory>       _overlayFactory;

    public BackgroundAudioService$$InjectAdapter() {
        // Arguments are the provider key, the members-injection key, not a singleton, and the
        // class that requires the binding.
        super("com.elretor.destinations.content.overlays.BackgroundAudioService", "members/com.elretor.destinations.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
    }

    @Override
    public void attach(Linker $linker) {
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) ($linker.requestBinding("com.elretor.destinations.content.MediaPlaybackManager", BackgroundAudioService.class, getClass().getClassLoader()));
        _overlayFactory = (Binding<OverlayFactory>) ($linker.requestBinding("com.elretor.destinations.content.overlays.OverlayFactory", BackgroundAudioService.class, getClass().getClassLoader()));
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies because they are written into fields and not
        // passed to a constructor.
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(_overlayFactory);
    }

    @Override
    public BackgroundAudioService get() {
        // A service built this way is injected at once; BackgroundAudioService.onCreate also
        // injects itself through the application graph.
        BackgroundAudioService result = new BackgroundAudioService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BackgroundAudioService object) {
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._overlayFactory = _overlayFactory.get();
    }
}
