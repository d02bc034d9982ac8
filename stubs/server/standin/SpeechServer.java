/*
 * Stand-in for Google Cloud Speech v1 over gRPC with TLS (the client sends an OAuth bearer token,
 * which needs TLS). Recognize and StreamingRecognize are answered by Debian's
 * pocketsphinx_continuous on the LINEAR16 audio, with each word's start and end. A call whose
 * bearer token the app-server stand-in did not issue is refused.
 */
package standin;

import com.google.cloud.speech.v1.RecognizeRequest;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.cloud.speech.v1.WordInfo;
import com.google.protobuf.Duration;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import javax.net.ssl.KeyManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

public class SpeechServer {
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final Server server;
    private final File workDir;

    public SpeechServer(AppServer app, File keyStoreFile, File workDir) throws Exception {
        this.workDir = workDir;
        workDir.mkdirs();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                String value = headers.get(AUTHORIZATION);
                if (value == null || !value.startsWith("Bearer ") || !app.isIssued(value.substring("Bearer ".length()))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("unknown token"), new Metadata());
                    return new ServerCall.Listener<Q>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0),
                        TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(new Speech(), auth))
                .build()
                .start();
    }

    public String endpoint() {
        return "127.0.0.1:" + server.getPort();
    }

    private class Speech extends SpeechGrpc.SpeechImplBase {
        @Override
        public void recognize(RecognizeRequest request, StreamObserver<RecognizeResponse> responseObserver) {
            try {
                // Only the audio and the sample rate are read from the config; encoding, language
                // code and all other fields are ignored, where Cloud Speech v1 requires a language
                // code and decodes by the stated encoding.
                SpeechRecognitionAlternative alternative = transcribe(request.getAudio().getContent().toByteArray(),
                        request.getConfig().getSampleRateHertz());
                RecognizeResponse.Builder response = RecognizeResponse.newBuilder();
                if (alternative != null) {
                    response.addResults(SpeechRecognitionResult.newBuilder().addAlternatives(alternative));
                }
                responseObserver.onNext(response.build());
                responseObserver.onCompleted();
            } catch (Exception e) {
                responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
            }
        }

        @Override
        public StreamObserver<StreamingRecognizeRequest> streamingRecognize(StreamObserver<StreamingRecognizeResponse> responseObserver) {
            return new StreamObserver<StreamingRecognizeRequest>() {
                private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
                private int sampleRate = 16000;

                @Override
                public void onNext(StreamingRecognizeRequest request) {
                    // A config is taken from any message, and audio from the same message, where
                    // Cloud Speech requires the streaming config alone in the first request and
                    // refuses a stream without it.
                    if (request.hasStreamingConfig()) sampleRate = request.getStreamingConfig().getConfig().getSampleRateHertz();
                    audio.writeBytes(request.getAudioContent().toByteArray());
                }

                @Override
                public void onError(Throwable t) {
                }

                // Results come only after the client half-closes, as at most one final result,
                // where Cloud Speech can send results while audio still streams, and interim ones
                // when asked.
                @Override
                public void onCompleted() {
                    try {
                        SpeechRecognitionAlternative alternative = transcribe(audio.toByteArray(), sampleRate);
                        if (alternative != null) {
                            responseObserver.onNext(StreamingRecognizeResponse.newBuilder().addResults(
                                    StreamingRecognitionResult.newBuilder().setIsFinal(true).addAlternatives(alternative)).build());
                        }
                        responseObserver.onCompleted();
                    } catch (Exception e) {
                        responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
                    }
                }
            };
        }
    }

    /** The recognised words with their times, or null when none were heard. */
    private SpeechRecognitionAlternative transcribe(byte[] audio, int sampleRate) throws Exception {
        File wav = File.createTempFile("speech", ".wav", workDir);
        Files.write(wav.toPath(), isWav(audio) ? audio : wav(audio, sampleRate > 0 ? sampleRate : 16000));
        Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-time", "yes",
                "-logfn", "/dev/null").start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // Confidence is fixed here instead of estimated for each result as Cloud Speech does.
        SpeechRecognitionAlternative.Builder alternative = SpeechRecognitionAlternative.newBuilder().setConfidence(0.8f);
        StringBuilder transcript = new StringBuilder();
        for (String line : output.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // Word lines read "word start end probability"; <s>, </s>, <sil> and [NOISE] are not words.
            if (parts.length != 4 || parts[0].startsWith("<") || parts[0].startsWith("[")) continue;
            String word = parts[0].replaceAll("\\(\\d+\\)$", "");
            // Words with start and end times are always filled in, where Cloud Speech adds them
            // only when the config enables word time offsets.
            alternative.addWords(WordInfo.newBuilder().setWord(word)
                    .setStartTime(duration(Double.parseDouble(parts[1])))
                    .setEndTime(duration(Double.parseDouble(parts[2]))));
            transcript.append(transcript.length() == 0 ? "" : " ").append(word);
        }
        if (alternative.getWordsCount() == 0) return null;
        return alternative.setTranscript(transcript.toString()).build();
    }

    private static boolean isWav(byte[] audio) {
        return audio.length > 12 && new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
    }

    private static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static Duration duration(double seconds) {
        long whole = (long) seconds;
        return Duration.newBuilder().setSeconds(whole).setNanos((int) Math.round((seconds - whole) * 1e9)).build();
    }
}
