/*
 * Holds one programme entry: start and stop times, title and description.
 */
package de.talsadex.tvplayer.data

data class Program(val start: Long, val stop: Long, val title: String, val desc: String)
