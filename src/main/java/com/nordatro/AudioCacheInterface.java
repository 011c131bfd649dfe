package com.nordatro;

/**
 * The type of the audio cache service; nothing calls through it.
 */
public interface AudioCacheInterface
{
}
