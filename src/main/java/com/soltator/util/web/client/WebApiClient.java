/*
 * Sends authenticated HTTP GET and POST requests to one host and port, fixed from a base URL at
 * construction. The constructor builds the connection pool, the HTTP or HTTPS socket factory, the
 * credentials and, for BASIC, a preemptive-auth interceptor. Every request method checks the
 * disposed flag, joins the fixed protocol, host and port with the request's path, and maps
 * transport and status failures onto the package's exception types. Results come back either as an
 * open stream that the caller closes or as a string passed to a WebApiReader. executeAsync queues
 * POSTs on executors, and dispose later shuts those executors down.
 */
package com.soltator.util.web.client;

import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.InvalidUrlException;
import com.soltator.util.web.UrlUnreachableException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class WebApiClient {
    
    /**
     * Request URLs and timings are logged at FINE, and server error responses at WARNING.
     */
    public static final Logger LOG = Logger.getLogger(WebApiClient.class.getName());

    /**
     * Used when the base URL names no port: 443 for https and 80 for http.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    /* @see #setDebug(boolean) */
    private static boolean _debug = false;
    
    /**
     * Sets whether the HTTPClient is running in debug mode, which for us just
     * means we will trust all certificates over HTTPS, ignoring any trust store.
     * This is false, by default, so must be enabled if debug mode should be enabled.
     * 
     * @param debug True or false to enable debugging.
     */
    public static void setDebug(boolean debug) {
        // Only the constructor reads this flag, so the setting applies to clients built afterwards
        // and not to existing ones.
        _debug = debug;
    }

    /**
     * Trust store used for HTTPS connections.
     * 
     * This default is specified by the system property in the event that this is not supplied.
     */
    private static final String truststoreLocationProperty = System.getProperty("javax.net.ssl.trustStore");
    /**
     * Both properties are read once, when the class loads, so later System.setProperty calls do
     * not reach the short constructor; either may be null.
     */
    private static final String truststorePasswordProperty = System.getProperty("javax.net.ssl.trustStorePassword");

    private final String host;
    private final int port;
    private final String protocol;
    
    private final DefaultHttpClient httpClient;
    /**
     * Holds one single-thread executor per category, created on first use and never removed, so
     * requests that share a category run one at a time in submission order.
     */
    private final Map<String, ExecutorService> nodeExecutors = new ConcurrentHashMap<>();
    /**
     * Runs asynchronous requests submitted with a null category, in parallel on as many threads as
     * needed.
     */
    private final ExecutorService globalExecutor = Executors.newCachedThreadPool();
    /**
     * Set once by dispose and never cleared; each request method checks it first and throws
     * IllegalStateException once it is set.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Takes the truststore location and password from the JVM system properties.
     */
    public WebApiClient(String url, String username, String password, String realm, AuthenticationMethod authMethod, int socketTimeout) {
        this(url, username, password, realm, authMethod, socketTimeout, truststoreLocationProperty, truststorePasswordProperty);
    }

    /**
     * The URL may hold only a protocol, a host and an optional port, with at most a trailing
     * slash.
     */
    public WebApiClient(String url, String username, String password, String realm, AuthenticationMethod authMethod, int socketTimeout, String truststoreLocation, String truststorePassword) {
        // A null URL fails with IllegalStateException rather than InvalidUrlException.
        if (url == null) {
            throw new IllegalStateException("no URL supplied");
        }
        
        int protocolSeparator = url.indexOf("://");
        if (protocolSeparator == -1) {
            throw new InvalidUrlException("format: "+url);
        }
        
        this.protocol = url.substring(0, protocolSeparator);
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new InvalidUrlException("only HTTP and HTTPS supported: "+url);
        }
        
        url = url.substring(this.protocol.length() + 3);
        
        // A slash is accepted only as the last character: "h:8443/" becomes "h:8443", while
        // "h/api" throws because characters follow the slash.
        final int trail = url.indexOf('/');
        if (trail >= 0) {
            if (url.length() > trail + 1) {
                throw new InvalidUrlException("no path permitted: " + url);
            }
            url = url.substring(0, trail);
        }
        
        // Splitting "h:8443" gives host "h" and port 8443, while "h:1:2" gives three parts and
        // throws. A non-numeric port makes parseInt throw NumberFormatException.
        final String[] parts = url.split(":");
        if(parts.length > 2) {
            throw new InvalidUrlException("only 1 port permitted: " + url);
        }
        
        this.host = parts[0];
        // For "h:", split drops the trailing empty string and leaves one part, so the default port
        // is used.
        if(parts.length > 1) {
            this.port = Integer.parseInt(parts[1]);
        } else {
            this.port = (this.protocol.equals("https")?DEFAULT_HTTPS_PORT:DEFAULT_HTTP_PORT);
        }

        // Credentials are offered only for challenges from this host, port and realm; a null realm
        // matches any realm.
        AuthScope authScope = new AuthScope(host, port, realm);
        
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // Expect: 100-continue lets a POST wait for the server's go-ahead before it sends the
        // body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // socketTimeout is in milliseconds, and zero means reads never time out.
        HttpConnectionParams.setSoTimeout(params, socketTimeout);        
        HttpProtocolParams.setUserAgent(params, WebApiClient.class.getName());
        
        // Set parameters on the params (maybe should be passed in)
        ConnManagerParams.setMaxTotalConnections(params, 200);
        // Every URI this class builds uses the same host and port, so those requests share one
        // route, which is limited to 20 open connections.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        
        // Create and initialize scheme registry 
        SocketFactory socketFactory = null;
        
        // Plain sockets for http; the https branch below supplies the factory in the other
        // accepted case.
        if (protocol.equals("http")) {
            socketFactory = PlainSocketFactory.getSocketFactory();
        } 
        
        if (protocol.equals("https")) {
            // In debug mode all certificates and host names are trusted; otherwise the given
            // trust store is used, or the platform default when none is supplied.
            try {
                // Debug mode takes priority over any supplied truststore. Otherwise a given
                // truststore file is loaded as JKS, and without one the platform default factory
                // is used.
                if (!_debug && truststoreLocation != null) {
                    KeyStore truststore  = KeyStore.getInstance("JKS");
                    FileInputStream data = new FileInputStream(truststoreLocation);
                    // With a null password the store still loads, but its integrity is not
                    // checked.
                    truststore.load(data, (truststorePassword != null ? truststorePassword.toCharArray() : null));
                    data.close();
                    // Server certificates are then checked against the loaded store alone, not
                    // against the platform's default trust.
                    socketFactory = new SSLSocketFactory(truststore);
                } else if (!_debug) {
                    socketFactory = SSLSocketFactory.getSocketFactory();
                } else {
                    // In debug mode the trust manager accepts every certificate chain and the host
                    // name verifier accepts every name.
                    SSLContext context = SSLContext.getInstance("TLS");
                    
                    TrustManager trustAll = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { }
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { }          
                        public X509Certificate[] getAcceptedIssuers() { return null; }
                    };
        
                    context.init(null, new TrustManager[]{trustAll}, null);
                    
                    SSLSocketFactory debugSocketFactory = new SSLSocketFactory(context);
                    debugSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                    socketFactory = debugSocketFactory;
                }
            } catch (Exception e) {
                // Any failure while building the factory, such as a missing file or a wrong
                // password, is passed to ExceptionUtils.throwRuntime with this message.
                ExceptionUtils.throwRuntime("Problem setting up SSL", e);
            }
        } 
        
        SchemeRegistry registry = new SchemeRegistry();
        // Registers only the scheme parsed from the URL, with the parsed port as its default, so
        // the registry holds no entry for the other scheme.
        registry.register(new Scheme(protocol, socketFactory, this.port));
        
        // A thread-safe connection manager lets the async executors and callers on other threads
        // share the single httpClient.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, registry);
        
        // Create and initialize HTTP client
        httpClient = new DefaultHttpClient(connManager, params);
        
        // These credentials answer any server challenge within authScope, which covers DIGEST and
        // any BASIC request the interceptor below has not already handled.
        Credentials credentials = new UsernamePasswordCredentials(username, password);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, credentials);
        httpClient.setCredentialsProvider(credsProvider);

        if (AuthenticationMethod.BASIC.equals(authMethod)) {
            // BASIC credentials are otherwise only sent after a challenge from the server;
            // this sends them preemptively on the first request.
            HttpRequestInterceptor hri = new HttpRequestInterceptor() {
                public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                    // Reads the target-host auth state that DefaultHttpClient keeps in the request
                    // context.
                    AuthState authState = (AuthState)context.getAttribute("http.auth.target-scope");
                
                    // If not auth scheme has been initialized yet
                    if (authState.getAuthScheme() == null) {
                        // Acts only when no scheme is set yet, so a scheme already chosen is left
                        // alone; the credentials are the ones captured in the constructor.
                        authState.setCredentials(credentials);
                        authState.setAuthScheme(new BasicScheme());
                    }
                }
            };
            
            // Index 0 places this interceptor ahead of those already registered.
            httpClient.addRequestInterceptor(hri, 0);
        }
        // else use the defaults.
    }
    
    /**
     * Closes any pending connections and shuts down the thread pool.
     */
    public void dispose() {
        
        // All executors share a single 30-second budget: if the category executors use 20 seconds,
        // the global pool gets at most 10.
        final int TIMEOUT = 30*1000;
        // compareAndSet makes dispose run only once; later or concurrent calls return at once
        // without waiting.
        if(disposed.compareAndSet(false, true)) {

            long endTime = System.currentTimeMillis()+TIMEOUT;
            
            // Every executor is told to stop taking work first, so they drain in parallel while
            // the loop below waits on each in turn.
            for(ExecutorService executor : nodeExecutors.values()) {
                executor.shutdown();
            }
            
            globalExecutor.shutdown();

            try {
                for(ExecutorService executor : nodeExecutors.values()) {
                    long timeRemaining = endTime-System.currentTimeMillis();
                    // An executor reached after the budget is spent is not waited on; the finally
                    // block still stops it.
                    if(timeRemaining>0) executor.awaitTermination(timeRemaining, TimeUnit.MILLISECONDS);
                }
                
                long timeRemaining = endTime-System.currentTimeMillis();
                if(timeRemaining>0) globalExecutor.awaitTermination(timeRemaining, TimeUnit.MILLISECONDS);
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the finally block
                // then forces shutdown.
                Thread.currentThread().interrupt();
            } finally {
                // shutdownNow runs in every case, interrupting tasks still running and dropping
                // queued requests once the wait ends.
                for(ExecutorService executor : nodeExecutors.values()) {
                    executor.shutdownNow();
                }
                
                globalExecutor.shutdownNow();
            }
        }
    }
    
    /**
     * Returns the shared pool for a null category, otherwise that category's serial executor,
     * which is created the first time the category is used.
     */
    private Executor getExecutor(String category) {
        
        if(category==null) {
            return globalExecutor;
        } else {
        
            ExecutorService ex = nodeExecutors.get(category);
            
            if(ex==null) {
                nodeExecutors.put(category, ex = Executors.newSingleThreadExecutor());
            }
            
            return ex;
        }
    }
    
    /**
     * Executes the request asynchronously on the shared thread pool.
     */
    public void executeAsync(WebApiPostRequest req) {
        executeAsync(null, req);
    }


    /**
     * Executes the request asynchronously; requests of the same category are executed
     * in series, while requests of different categories are executed in parallel.
     */
    public void executeAsync(String category, final WebApiPostRequest req) {
    
        // This is checked only at submission; a request still queued when dispose is called fails
        // the same check inside execute.
        if(disposed.get()) throw new IllegalStateException("Web client is disposed; cannot send request");
        
        Executor e = getExecutor(category);
        
        if(LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: ASYNC: Scheduling Web request for " + req.getUrl());

        e.execute(new Runnable() {
            public void run() {
                // Runs the synchronous POST with no reader, so the response body is discarded and
                // any exception stays on the executor thread, away from the caller.
                execute(req, null);
            }
        });
    }
    
    /**
     * Converts the URL into a WebApiGetRequest by decomposing into a path plus query.
     */
    public InputStream query(URL url) {
        // Only the path and query of the URL are used; the request goes to this client's own
        // protocol, host and port, whatever host the URL names.
        String path = url.getPath();
        String queries = url.getQuery();

        WebApiSimpleRequest r = new WebApiSimpleRequest(path);
        if (queries != null) {
            for (String query : queries.split("&")) {
                // The limit of 2 keeps any later '=' in the value: "a=b=c" gives name "a" and
                // value "b=c", and "flag" alone gives an empty value.
                String[] q = query.split("=", 2);
                r.addParameter(q[0], q.length > 1 ? q[1] : "");
            }
        }
        return query(r);
    }
    
    /**
     * Returns the input stream to be processed by the client, closing is the responsibility
     * of the caller.
     */
    public InputStream query(WebApiGetRequest req) {

        if(disposed.get()) throw new IllegalStateException("Web client is disposed; cannot send request");
        
        if(LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Making web request for " + req.getUrl());
        
        try {
            // The request's getUrl supplies the URI path and getQuery the already-encoded query
            // string.
            HttpGet get = new HttpGet(URIUtils.createURI(protocol, host, port, req.getUrl(), req.getQuery(), null));
            
			long startTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(get);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
            // For a status of 300 or more, contentOf throws HttpResponseException, which is mapped
            // below. On success the open entity stream is returned, and the connection stays held
            // until the caller closes it.
            return contentOf(response);

        } catch (IllegalArgumentException e) {
            // Bad arguments while building or sending the request, unknown hosts and refused
            // connections are all reported as UrlUnreachableException.
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpHostConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for "+req.getUrl()+": "+e.getMessage() + " (" + e.getStatusCode() + "), rethrowing");
            // throwHttpResponseException always throws; the outer throw only tells the compiler
            // that this branch ends.
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            // Other failures, such as socket timeouts or URI syntax errors, go through
            // ExceptionUtils.throwRuntime.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Adapts WebApiReader to line-by-line handling: the whole response string is split and each
     * line is passed to onLine in order.
     */
    public abstract static class WebApiLineReader implements WebApiReader {
        
        public final void onResponse(String response) throws IOException {
            BufferedReader br = new BufferedReader(new StringReader(response));
            String line = null;
            
            // readLine accepts \n, \r or \r\n and strips the terminator; an empty response
            // produces no onLine calls.
            while((line = br.readLine())!=null) {
                onLine(line);
            }
        }
        
        protected abstract void onLine(String line);
    }
    
    /**
     * Uses the same URI building and error mapping as the stream query, but reads the full body
     * into a string before the reader sees it.
     */
    public void query(WebApiGetRequest req, WebApiReader reader) {
        
        if(disposed.get()) throw new IllegalStateException("Web client is disposed; cannot send request");
        
        if(LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Making web request for " + req.getUrl());
        
        // BasicResponseHandler throws HttpResponseException for a status of 300 or more, which
        // lands in the mapping below; otherwise it returns the body as a string.
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        try {
            HttpGet get = new HttpGet(URIUtils.createURI(protocol, host, port, req.getUrl(), req.getQuery(), null));
            
			long startTime = System.currentTimeMillis();
            String response = httpClient.execute(get, responseHandler);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));

            // With a null reader the request is still sent and the body is ignored.
            if(reader!=null) {
                reader.onResponse(response);
            }
            
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpHostConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for "+req.getUrl()+": "+e.getMessage() + " (" + e.getStatusCode() + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Sends a POST whose body is req.getEntity() and hands the body string to the reader, if there
     * is one; executeAsync calls this with a null reader.
     */
    public void execute(WebApiPostRequest req, WebApiReader reader) {
        
        if(disposed.get()) throw new IllegalStateException("Web client is disposed; cannot send request");
        
        if(LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Making web request for " + req.getUrl());
        
        HttpPost post = new HttpPost(protocol+"://"+host+":"+port+req.getUrl());
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        try {
            // getEntity is called for each send; for WebApiSimpleRequest this builds a fresh form
            // body from its current parameters.
            post.setEntity(req.getEntity());
            
			long startTime = System.currentTimeMillis();
            String response = httpClient.execute(post, responseHandler);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));

            if(reader!=null) {
                reader.onResponse(response);
            }
            
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpHostConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode() + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Stream-returning variant of the POST; as with query, the caller must close the returned
     * stream to release the connection.
     */
    public InputStream execute(WebApiPostRequest req) {
        
        if (disposed.get()) throw new IllegalStateException("Web client is disposed; cannot send request");
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Making web request for " + req.getUrl());
        
        HttpPost post = new HttpPost(protocol+"://"+host+":"+port+req.getUrl());
        
        try {
            post.setEntity(req.getEntity());
            
			long startTime = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(post);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("WebClient: Web request took " + TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));

            return contentOf(response);
            
        } catch (IllegalArgumentException e) {
            throw new UrlUnreachableException(e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpHostConnectException e) {
            throw new UrlUnreachableException(e);
        } catch (HttpResponseException e) {
            LOG.warning("Error from server for " + req.getUrl() + ": " + e.getMessage() + " (" + e.getStatusCode() + "), rethrowing");
            throw throwHttpResponseException(e);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Shared by both stream methods: it rejects a status of 300 or more, otherwise returns the
     * body stream, or an empty stream when the response has no body.
     */
    private static InputStream contentOf(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        if (status >= 300) {
            // Consuming the error body first frees the connection for reuse, because no stream is
            // handed out on this path.
            if (entity != null) entity.consumeContent();
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Maps a status failure to the package's exceptions: 401 to InvalidCredentialsException, any
     * 5xx such as 503 to HttpServerException with the status kept, and everything else through
     * ExceptionUtils.
     */
    private RuntimeException throwHttpResponseException(HttpResponseException e) {
        int statusCode = e.getStatusCode();
        
        if(statusCode==401) {
            throw new InvalidCredentialsException(e);
        } else if(Integer.toString(statusCode).startsWith("5")) {
            throw new HttpServerException(e.getMessage(), e, statusCode);
        } else {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * A request that can be POSTed: the entity is the request body, and getUrl is the path
     * appended after host and port.
     */
    public interface WebApiPostRequest {
        HttpEntity getEntity();
        String getUrl();
    }
    
    /**
     * getUrl supplies the URI path, and getQuery the already-encoded query string placed after
     * '?'.
     */
    public interface WebApiGetRequest {
        String getQuery();
        String getUrl();
    }
    
    /**
     * Receives the whole response body as one string after a successful request.
     */
    public interface WebApiReader {
        void onResponse(String response) throws IOException;
    }
    
    /**
     * One ordered parameter list serves both uses: a form-encoded UTF-8 body for POST and a query
     * string for GET.
     */
    public static class WebApiSimpleRequest implements WebApiGetRequest, WebApiPostRequest {

        private final String url;
        /**
         * Kept in insertion order with duplicates allowed, so adding "a" twice sends it twice.
         */
        private final List<NameValuePair> args = new ArrayList<NameValuePair>();
        
        /**
         * Parameters follow the map's iteration order.
         */
        public WebApiSimpleRequest(String baseUrl, Map<String, String> parameters) {
            this.url = baseUrl;
            for(Map.Entry<String, String> parameter : parameters.entrySet()) {
                addParameter(parameter.getKey(), parameter.getValue());
            }
        }
        
        
        public WebApiSimpleRequest(String baseUrl) {
            this.url = baseUrl;
        }
        
        public void addParameter(String name, String value) {
            args.add(new BasicNameValuePair(name, value));
        }

        /**
         * Builds a new entity from the current parameters on each call, so parameters added later
         * appear in later requests.
         */
        public HttpEntity getEntity() {
            try {
                return new UrlEncodedFormEntity(args, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
         }

        public String getUrl() {
            return url;
        }
        
        /**
         * Encodes names and values as UTF-8 and joins them with '&': a=1 and b="x y" give
         * "a=1&b=x+y".
         */
        public String getQuery() {
            return URLEncodedUtils.format(args, "UTF-8");
        }
    }
    
    /**
     * Builds a multipart POST body part by part; every call returns the same entity instance, and
     * its parts are never cleared.
     */
    public static class WebApiMultiPartRequest implements WebApiPostRequest {

        private final String url;
        private final MultipartEntity entity;

        public WebApiMultiPartRequest(String baseUrl) {
        	this.url = baseUrl;
            this.entity = new MultipartEntity();
        }

        public void addParameter(String name, String value) {
            try {
				entity.addPart(name, new StringBody(value));
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
        }
        
        /**
         * Adds a binary part whose file name is the part name; the stream's bytes are read when
         * the request is sent, not when the part is added.
         */
        public void addParameter(String name, ByteArrayOutputStream b) {
            try {
				entity.addPart(name, new ByteArrayOutputStreamBody(b, name));
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
        }

        public String getUrl() {
            return url;
        }

        public HttpEntity getEntity() {
            return entity;
        }
    }

	/**
	 * Binary body part backed by a ByteArrayOutputStream, sent as application/octet-stream with
	 * binary transfer encoding and no charset.
	 */
	private final static class ByteArrayOutputStreamBody extends AbstractContentBody {
		private final ByteArrayOutputStream outputStream;
        private final String fileName;

		private ByteArrayOutputStreamBody(ByteArrayOutputStream outputStream, String fileName) {
			super("application/octet-stream");
			this.outputStream = outputStream;
            this.fileName = fileName;
		}
		/**
		 * Writes the stream's current bytes, so anything written to it after addParameter but
		 * before sending is included.
		 */
		public void writeTo(OutputStream out) throws IOException {
			outputStream.writeTo(out);
		}
		@Override
		public String getFilename() {
			return fileName;
		}
		@Override
		public String getCharset() {
			return null;
		}
		@Override
		public long getContentLength() {
			// The length is the current size, read at send time so it matches what writeTo writes.
			return outputStream.size();
		}
		@Override
		public String getTransferEncoding() {
			return "binary";
		}
	}
    
}
