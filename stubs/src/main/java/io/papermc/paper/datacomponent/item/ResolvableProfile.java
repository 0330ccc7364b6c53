// Stand-in for the Paper API (not on Maven Central): the profile (skin) an entity shows.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface ResolvableProfile {
    String name();

    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return profile::getName;
    }
}
