/*
 * Streams an XMLTV document through a pull reader and builds one channel or programme at a time
 * from start, text and end events. Each finished record goes to the sink as soon as its closing
 * tag arrives. parse owns the event loop and turns every outcome into a result. onStart opens
 * builders and text captures, and onEnd closes them, validates the record and emits it. A single
 * mutable State holds the current channel, programme and text capture, plus the counters that
 * become the summary. Bad individual records are counted and skipped, while limit breaches, sink
 * failures and unreadable XML end the whole parse with a Failure.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class XmltvParser(
    private val limits: XmltvParserLimits = XmltvParserLimits(),
) {
    /**
     * Returns Success only when the loop reaches the end of input and a tv element was seen.
     * Cancellation and EpgTransportFailure propagate as exceptions instead of becoming results.
     */
    suspend fun parse(input: EpgXmlInput, sink: EpgParseSink): EpgParseResult {
        val state = State()
        // Any failure to open the reader other than a transport failure is reported as
        // MALFORMED_XML, with a summary whose counters are all zero.
        val reader = try {
            openEpgXmlReader(input)
        } catch (failure: EpgTransportFailure) {
            throw failure
        } catch (_: Exception) {
            return EpgParseResult.Failure(EpgParseError.MALFORMED_XML, state.summary())
        }

        try {
            while (reader.hasNext()) {
                // Checked on every event, so a cancelled coroutine stops between events instead of
                // only after the whole document.
                currentCoroutineContext().ensureActive()
                // The depth is checked before the event is dispatched, so going too deep aborts
                // the whole parse and marks the summary as limited.
                if (reader.depth > limits.maxXmlDepth) {
                    return EpgParseResult.Failure(EpgParseError.LIMIT_EXCEEDED, state.summary(limited = true))
                }
                when (reader.event) {
                    EpgXmlEvent.START_ELEMENT -> onStart(reader, state)
                    // Text outside a captured element is dropped because state.text is null there.
                    // Text split into several TEXT or CDATA chunks is appended in order.
                    EpgXmlEvent.TEXT, EpgXmlEvent.CDATA -> state.text?.append(reader.text.orEmpty(), limits.maxTextLength)
                    EpgXmlEvent.END_ELEMENT -> onEnd(reader.localName, state, sink)
                    else -> Unit
                }
                reader.next()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: LimitReached) {
            return EpgParseResult.Failure(EpgParseError.LIMIT_EXCEEDED, state.summary(limited = true))
        } catch (_: ConsumerFailed) {
            return EpgParseResult.Failure(EpgParseError.CONSUMER_FAILED, state.summary())
        } catch (failure: EpgTransportFailure) {
            throw failure
        } catch (_: Exception) {
            return EpgParseResult.Failure(EpgParseError.MALFORMED_XML, state.summary())
        } finally {
            reader.close()
            input.close()
        }

        // Records emitted before this point have already reached the sink, even when a missing tv
        // element turns the result into a Failure.
        return if (state.sawTv) EpgParseResult.Success(state.summary()) else EpgParseResult.Failure(EpgParseError.MALFORMED_XML, state.summary())
    }

    private fun onStart(reader: EpgXmlEventReader, state: State) {
        when (reader.localName) {
            "tv" -> state.sawTv = true
            "channel" -> {
                state.channelElements += 1
                // Rejected channels also count toward the limit. With maxChannels of 100, the
                // 101st channel start tag aborts the parse even if earlier channels were skipped.
                if (state.channelElements > limits.maxChannels) throw LimitReached()
                state.channel = ChannelBuilder(reader.attribute("id"))
            }
            "display-name" -> if (state.channel != null) state.text = TextCapture("display-name", reader.attribute("lang"))
            "icon" -> {
                // An icon whose URL fails normalisation is silently left unset, and no error is
                // counted. A later icon overwrites an earlier one.
                val icon = reader.attribute("src")?.let(::safeIcon)
                state.channel?.let { if (icon != null) it.icon = icon }
                state.programme?.let { if (icon != null) it.icon = icon }
            }
            "programme" -> {
                state.programmeElements += 1
                if (state.programmeElements > limits.maxProgrammes) throw LimitReached()
                state.programme = ProgrammeBuilder(
                    rawChannel = reader.attribute("channel"),
                    rawStart = reader.attribute("start"),
                    rawStop = reader.attribute("stop"),
                )
            }
            "title", "desc", "sub-title", "category" -> if (state.programme != null) {
                state.text = TextCapture(reader.localName, reader.attribute("lang"))
            }
        }
    }

    private suspend fun onEnd(name: String?, state: State, sink: EpgParseSink) {
        state.text?.let { capture ->
            if (capture.element == name) {
                state.text = null
                val value = normalisedText(capture.value())
                // Over-long or whitespace-only text counts as a recoverable error. It marks an
                // open programme invalid so the programme is skipped at its end tag, but a channel
                // is not marked invalid this way.
                if (capture.exceeded || value == null) {
                    state.recoverableErrors += 1
                    state.programme?.invalid = true
                } else {
                    when (capture.element) {
                        "display-name" -> state.channel?.let { channel ->
                            if (channel.names.size < limits.maxDisplayNamesPerChannel) {
                                channel.names += EpgLocalizedText(value, language(capture.language))
                            } else {
                                state.recoverableErrors += 1
                            }
                        }
                        "title" -> state.programme?.title = EpgLocalizedText(value, language(capture.language))
                        "desc" -> state.programme?.description = EpgLocalizedText(value, language(capture.language))
                        "sub-title" -> state.programme?.subtitle = EpgLocalizedText(value, language(capture.language))
                        "category" -> state.programme?.let { programme ->
                            if (programme.categories.size < limits.maxCategoriesPerProgramme) {
                                programme.categories += EpgLocalizedText(value, language(capture.language))
                            } else {
                                state.recoverableErrors += 1
                            }
                        }
                    }
                }
            }
        }

        when (name) {
            "channel" -> state.channel?.let { builder ->
                state.channel = null
                // A channel whose id EpgChannelId.from rejects is skipped rather than failing the
                // parse.
                val identity = EpgChannelId.from(builder.rawId)
                if (identity == null || builder.invalid) {
                    state.skippedChannels += 1
                    state.recoverableErrors += 1
                } else {
                    emitChannel(
                        sink,
                        EpgChannel(
                            id = identity,
                            displayNames = builder.names.toList(),
                            icon = builder.icon,
                        ),
                    )
                    state.acceptedChannels += 1
                }
            }
            "programme" -> state.programme?.let { builder ->
                state.programme = null
                val identity = EpgChannelId.from(builder.rawChannel)
                val start = XmltvTimestamp.parse(builder.rawStart)
                val stop = XmltvTimestamp.parse(builder.rawStop)
                // A programme needs a valid channel id, two parseable timestamps with stop
                // strictly after start, and a title. For example, equal start and stop values give
                // a zero-length programme, which is skipped.
                if (identity == null || start == null || stop == null || stop.epochMilliseconds <= start.epochMilliseconds || builder.title == null || builder.invalid) {
                    state.skippedProgrammes += 1
                    state.recoverableErrors += 1
                } else {
                    emitProgramme(
                        sink,
                        EpgProgramme(
                            channelId = identity,
                            start = start,
                            stop = stop,
                            title = builder.title!!,
                            subtitle = builder.subtitle,
                            description = builder.description,
                            categories = builder.categories.toList(),
                            icon = builder.icon,
                        ),
                    )
                    state.acceptedProgrammes += 1
                }
            }
        }
    }

    /**
     * Yields null when ConnectionProfileValidator does not accept the value as an HTTP URL.
     */
    private fun safeIcon(value: String): EpgIcon? =
        ConnectionProfileValidator.normalizeHttpUrl(value)?.value?.let(EpgIcon::fromValidated)

    /**
     * Any Throwable from the sink other than cancellation is wrapped as ConsumerFailed, which
     * parse reports as CONSUMER_FAILED.
     */
    private suspend fun emitChannel(sink: EpgParseSink, channel: EpgChannel) {
        try {
            sink.onChannel(channel)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            throw ConsumerFailed()
        }
    }

    private suspend fun emitProgramme(sink: EpgParseSink, programme: EpgProgramme) {
        try {
            sink.onProgramme(programme)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            throw ConsumerFailed()
        }
    }

    /**
     * Trims the language, turns blank into null and keeps at most 32 characters.
     */
    private fun language(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)?.take(32)

    /**
     * Collapses whitespace runs into single spaces. For example, "  News\n  at  Six " becomes
     * "News at Six", and whitespace-only text becomes null.
     */
    private fun normalisedText(value: String): String? =
        value.trim().replace(Regex("\\s+"), " ").takeIf(String::isNotEmpty)

    /**
     * Mutable state for one parse call. channel, programme and text are the element currently
     * open, and each is cleared at its end tag.
     */
    private class State {
        var channelElements = 0; var programmeElements = 0; var text: TextCapture? = null
        var acceptedChannels = 0; var skippedChannels = 0; var acceptedProgrammes = 0; var skippedProgrammes = 0
        var recoverableErrors = 0; var channel: ChannelBuilder? = null; var programme: ProgrammeBuilder? = null
        var sawTv = false

        // Builds the summary from the counters; limited is true only for limit failures.
        fun summary(limited: Boolean = false) = EpgParseSummary(
            acceptedChannels, skippedChannels, acceptedProgrammes, skippedProgrammes, recoverableErrors, limited,
        )
    }

    /**
     * element is the tag name whose end closes the capture. A nested captured tag replaces the
     * current capture.
     */
    private class TextCapture(val element: String?, val language: String?) {
        private val text = StringBuilder(); var exceeded = false
        fun append(value: String, limit: Int) {
            // A chunk that would push the total past the limit is not appended and sets exceeded
            // permanently. With a limit of 10, "abcdef" then "ghijk" makes 11, so the whole value
            // is discarded at the end tag.
            if (text.length + value.length > limit) exceeded = true else text.append(value)
        }
        fun value(): String = text.toString()
    }

    /**
     * invalid is never set for channels in this class, so only a missing or rejected id skips a
     * channel.
     */
    private class ChannelBuilder(val rawId: String?) {
        val names = mutableListOf<EpgLocalizedText>(); var icon: EpgIcon? = null; var invalid = false
    }

    private class ProgrammeBuilder(val rawChannel: String?, val rawStart: String?, val rawStop: String?) {
        var title: EpgLocalizedText? = null; var description: EpgLocalizedText? = null
        var subtitle: EpgLocalizedText? = null; val categories = mutableListOf<EpgLocalizedText>()
        var icon: EpgIcon? = null; var invalid = false
    }

    /**
     * Private exceptions used to unwind from the event handlers to parse, which maps them to
     * LIMIT_EXCEEDED and CONSUMER_FAILED.
     */
    private class LimitReached : IllegalStateException()
    private class ConsumerFailed : IllegalStateException()
}
