package com.nordatro;

import java.util.ArrayList;
import java.util.List;

/**
 * The matches a track-info lookup found, possibly none.
 */
final class TrackMetadata {
    /**
     * Kept in the order of the service's answer lines.
     */
    final List<TrackDetails> matches = new ArrayList<>();
}
