/*
 * Defines, as string constants grouped into nested classes, the paths and argument names of the
 * control plane's REST endpoints and administrative web applications, plus the HTTP authentication
 * settings they use. Every path is built by concatenation from ROOT, mostly through STATUS_ROOT or
 * a per-group root, so changing ROOT moves every endpoint at once. Only BUNDLE_MANAGER carries
 * logic: it builds a bundle fetch URL from a base URL and reads the bundle id back out of such a
 * URL. A static final String set from constants is a compile-time constant, so Java copies these
 * values into calling classes, and any change means recompiling every user.
 */
package com.soltator.monterey.network.control.plane.web.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.web.AuthenticationMethod;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Path definition for all REST endpoint of the control plane and the "administrative" Web
 * applications.
 * 
 */
@StagingApi
public final class ControlPlaneWebConstants {

	/**
	 * Common prefix for every endpoint path in this class; all other path constants derive from
	 * it, directly or through STATUS_ROOT and the group roots.
	 */
	public static final String ROOT = "/root";

	/**
	 * Resolves to "/root/status" and is shared by the errors, node queue events, segments,
	 * topology, nodes, backups, users, locations and activity model endpoints.
	 */
	public static final String STATUS_ROOT = ROOT + "/status";

	/**
	 * Deployment endpoints live under "/root/deployment"; for example GET_DESCRIPTOR_URL resolves
	 * to "/root/deployment/getDescriptor".
	 */
	public static final class DEPLOYMENT {
		public static final String DEPLOYMENT_ROOT = ROOT + "/deployment";

		public static final String GET_DESCRIPTOR_URL = DEPLOYMENT_ROOT + "/getDescriptor";
		
		public static final String DEPLOY_APPLICATION_URL = DEPLOYMENT_ROOT + "/deployApplication";
		public static final String DEPLOY_APPLICATION_AND_BUNDLES_URL = DEPLOYMENT_ROOT + "/deployApplicationAndBundles";
		public static final String UNDEPLOY_APPLICATION_URL = DEPLOYMENT_ROOT + "/undeployApplication";

		public static final String IS_UNDEPLOYABLE_URL = DEPLOYMENT_ROOT + "/isUndeployable";
		public static final String IS_DEPLOYABLE_URL = DEPLOYMENT_ROOT + "/isDeployable";
		public static final String GET_REASON_CANNOT_UNDEPLOY_URL = DEPLOYMENT_ROOT + "/getReasonCannotUndeploy";
		public static final String GET_REASON_CANNOT_DEPLOY_URL = DEPLOYMENT_ROOT + "/getReasonCannotDeploy";

		/**
		 * ARG_DESCRIPTOR has the same value as PLUMBER.ARG_DESCRIPTOR but is a separate constant,
		 * so changing one does not change the other.
		 */
		public static final String ARG_DESCRIPTOR = "descriptor";
		public static final String ARG_BUNDLES = "bundles";
		
		public static final String DEPLOY_CLOUD_ENVIRONMENT_URL = DEPLOYMENT_ROOT + "/deployCloudEnvironment";
		public static final String ARG_CLOUD_ENVIRONMENT = "cloudEnvironment";
	}
	
	public static final class ERRORS {
		public static final String URL = STATUS_ROOT + "/errors";

		/**
		 * SINCE and MOST_RECENT hold the same argument names as in NODE_QUEUE_EVENTS, so both
		 * event feeds take their filters under identical keys.
		 */
		public static final String SINCE = "since";
		public static final String MOST_RECENT = "mostRecent";
		public static final String SEVERITY = "severity";
	}

	public static final class NODE_QUEUE_EVENTS {
		public static final String URL = STATUS_ROOT + "/nodeQueueEvents";

		public static final String SINCE = "since";
		public static final String MOST_RECENT = "mostRecent";
	}

	public static final class SEGMENT_SUMMARY {
		public static final String URL = STATUS_ROOT + "/segments/summary";

		public static final String ARG_SEGMENT = "segment";
	}

	/**
	 * SEGMENT_SUMMARY and SEGMENT_ALLOCATION share the "/root/status/segments" prefix and the
	 * "segment" argument name; allocation also takes "node".
	 */
	public static final class SEGMENT_ALLOCATION {
		public static final String URL = STATUS_ROOT + "/segments/allocation";

		public static final String ARG_SEGMENT = "segment";
		public static final String ARG_NODE = "node";
	}

	public static final class TOPOLOGY {
		public static final String URL = STATUS_ROOT + "/topology";
	}

	public static final class NODES {
		public static final String URL = STATUS_ROOT + "/nodes";

		public static final String ARG_TYPE = "type";
		public static final String ARG_NODE = "node";
	}

	public static final class RESILIENCE {
		/**
		 * Both resilience URLs sit directly under STATUS_ROOT rather than under a group root of
		 * their own, and they share the single ARG_NODE argument.
		 */
		public static final String BACKUPS_URL = STATUS_ROOT + "/backups";
		public static final String LPP_MASTERS_URL = STATUS_ROOT + "/lppMasters";

		public static final String ARG_NODE = "node";
	}

	public static final class NODE_SUMMARIES {
		public static final String URL = STATUS_ROOT + "/nodes/summary";

		public static final String ARG_NODE = "node";
	}

	public static final class USERS {
		public static final String URL = STATUS_ROOT + "/users";
	}

	public static final class LOCATIONS {
		public static final String URL = STATUS_ROOT + "/locations";
	}

	public static final class ACTIVIY_MODEL {
		/**
		 * Private and used only to build the two public URLs below; MACHINE_LOAD_URL, for example,
		 * becomes "/root/status/activityModel/machineLoad".
		 */
		private static final String URL = STATUS_ROOT + "/activityModel";

		public static final String MACHINE_LOAD_URL = URL + "/machineLoad";
		public static final String NODE_WORKRATE_URL = URL + "/workrate";

		public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
	}

	public static final class PROVISIONER {
		/**
		 * CREATE_NODES_URL resolves to "/root/provisioner/createNodes".
		 */
		public static final String PROVIONER_ROOT = ROOT + "/provisioner";

		public static final String CREATE_NODES_URL = PROVIONER_ROOT + "/createNodes";

		public static final String ARG_NUM_NODES = "numNodes";
		public static final String ARG_ACCOUNT = "account";
		public static final String ARG_LOCATION = "location";
		public static final String ARG_PROPERTIES = "properties";
	}

	public static final class SENDER {
		public static final String SENDER_ROOT = ROOT + "/sender";

		public static final String SEND_URL = SENDER_ROOT + "/send";

		public static final String ARG_MESSAGE = "message";
		public static final String ARG_NODE = "node";
	}

	public static final class PLUMBER {
		/**
		 * The path segment here is "/controller", not the group name, so ROLLOUT_NODE_URL, for
		 * example, is "/root/controller/rollout".
		 */
		public static final String PLUMBING_ROOT = ROOT + "/controller";

		public static final String SET_WORKRATE_REPORTING_URL = PLUMBING_ROOT + "/setWorkrateReporting";

		public static final String ROLLOUT_NODE_URL = PLUMBING_ROOT + "/rollout";
		public static final String MIGRATE_SEGMENT_URL = PLUMBING_ROOT + "/migrateSegment";
		public static final String SWITCHOVER_ROUTER_URL = PLUMBING_ROOT + "/switchoverRouter";
		public static final String OFFLOAD_NODE_URL = PLUMBING_ROOT + "/offload";
		public static final String REVERT_NODE_URL = PLUMBING_ROOT + "/revert";
		public static final String RELEASE_NODE_URL = PLUMBING_ROOT + "/release";
		public static final String ADD_SEGMENTS_URL = PLUMBING_ROOT + "/addSegments";
		public static final String QUERY_TASK_URL = PLUMBING_ROOT + "/queryTask";

		public static final String ARG_ROUTER = "router";
		public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
		public static final String ARG_PERIOD = "period";
		public static final String ARG_SEGMENT = "segment";
		public static final String ARG_SEGMENTS = "segments";
		public static final String ARG_DESCRIPTOR = "descriptor";
		public static final String ARG_TYPE = "type";
		public static final String ARG_LOCATION = "location";
		public static final String ARG_ACCOUNT = "account";
		public static final String ARG_COUNT = "count";
		public static final String ARG_ID = "id";
	}

	public static final class PLUMBER_BOT {
		/**
		 * Bot-control endpoints sit under "/root/botController" and declare their own argument
		 * names, which PLUMBER_INTERNAL repeats with the same values.
		 */
		public static final String PLUMBING_BOT_ROOT = ROOT + "/botController";

		public static final String SEND_MANAGEMENT_MESSAGE_URL = PLUMBING_BOT_ROOT + "/sendManagementMessage";
		public static final String ROLLOUT_BOTS_URL = PLUMBING_BOT_ROOT + "/rolloutBots";
		public static final String CONFIGURE_BOTS_URL = PLUMBING_BOT_ROOT + "/configureBots";
		public static final String CONFIGURE_ALL_BOTS_URL = PLUMBING_BOT_ROOT + "/configureAllBots";
		public static final String STOP_CLIENT_ACTIITY_URL = PLUMBING_BOT_ROOT + "/stopClientActivity";
		public static final String SET_TIME_URL = PLUMBING_BOT_ROOT + "/setTime";
		public static final String GET_TIME_URL = PLUMBING_BOT_ROOT + "/getTime";

		public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
		public static final String ARG_PAYLOAD = "payload";
		public static final String ARG_DESCRIPTION = "desription";
		public static final String ARG_TIMEOUT = "timeout";
		public static final String ARG_CONFIG = "config";
		public static final String ARG_PERIOD = "period";
		public static final String ARG_SEGMENTS = "segments";
		public static final String ARG_SEGMENT = "segment";
		public static final String ARG_OLD_NODE = "oldNode";
		public static final String ARG_NEW_NODE = "newNode";
		public static final String ARG_TRANSITION_UID = "transitionUid";
		public static final String ARG_NOW = "now";
		public static final String ARG_CLASSLOADER = "classloader";
		public static final String ARG_CLOCK = "clock";
	}

	public static final class PLUMBER_EXTERNAL_CLIENT {
		public static final String CLIENT_ROOT = ROOT + "/externalClient";

		public static final String REGISTER_EXTERNAL_LPP_URL = CLIENT_ROOT + "/registerExternalLpp";
		public static final String REGISTER_EXTERNAL_SATELLITE_LPP_URL = CLIENT_ROOT + "/registerExternalSatelliteLpp";
		public static final String UNREGISTER_EXTERNAL_LPP_URL = CLIENT_ROOT + "/unregisterExternalLpp";

		public static final String ARG_NODE = "node";
		public static final String ARG_LOCATION = "location";
		public static final String ARG_CREATION_UID = "creationUid";
	}

	public static final class PLUMBER_INTERNAL {
		/**
		 * This PLUMBING_ROOT is "/root/internalController" and is separate from
		 * PLUMBER.PLUMBING_ROOT, so the enclosing class name decides which one a caller gets.
		 */
		public static final String PLUMBING_ROOT = ROOT + "/internalController";

		public static final String ROLLOUT_NODES_URL = PLUMBING_ROOT + "/rolloutNodes";
		public static final String KILL_NODES_URL = PLUMBING_ROOT + "/killNodes";
		public static final String SHUTDOWN_ALL_NODES_URL = PLUMBING_ROOT + "/shutdownAllNodes";
		
		public static final String SET_SEGMENT_LOCATIION_CONSTRAINT_URL = PLUMBING_ROOT + "/setSegmentLocationConstraint";

		public static final String GET_CONTROL_NODE_ID_URL = PLUMBING_ROOT + "/controlNode";

		public static final String WAIT_FOR_ALL_TRANSITIONS_COMPLETE_URL = PLUMBING_ROOT + "/waitForAllTransitionsComplete";

		public static final String DUMP_DIAGNOSTICS_URL = PLUMBING_ROOT + "/dumpDiagnostics";

		/**
		 * The first fifteen argument names repeat PLUMBER_BOT's with identical values; the last
		 * five (gracefully, constraint, constraints, location, creationUid) appear only in this
		 * group.
		 */
		public static final String ARG_NODE = "node";
		public static final String ARG_NODES = "nodes";
		public static final String ARG_PAYLOAD = "payload";
		public static final String ARG_DESCRIPTION = "desription";
		public static final String ARG_TIMEOUT = "timeout";
		public static final String ARG_CONFIG = "config";
		public static final String ARG_PERIOD = "period";
		public static final String ARG_SEGMENTS = "segments";
		public static final String ARG_SEGMENT = "segment";
		public static final String ARG_OLD_NODE = "oldNode";
		public static final String ARG_NEW_NODE = "newNode";
		public static final String ARG_TRANSITION_UID = "transitionUid";
		public static final String ARG_NOW = "now";
		public static final String ARG_CLASSLOADER = "classloader";
		public static final String ARG_CLOCK = "clock";
		public static final String ARG_GRACEFULLY = "gracefully";
		public static final String ARG_CONSTRAINT = "constraint";
		public static final String ARG_CONSTRAINTS = "constraints";
		public static final String ARG_LOCATION = "location";
		public static final String ARG_CREATION_UID = "creationUid";
	}

	public static final class POLICY_MANAGER {
		/**
		 * Policy endpoints sit under "/root/policy"; CREATE_URL maps to the "/instantiate" path.
		 */
		public static final String POLICY_ROOT = ROOT + "/policy";

		public static final String GET_EXTANT_POLICIES_URL = POLICY_ROOT + "/extantPolicies";
		public static final String GET_AVAILABLE_POLICIES_URL = POLICY_ROOT + "/availablePolicies";
		public static final String CREATE_URL = POLICY_ROOT + "/instantiate";
		public static final String DISPOSE_URL = POLICY_ROOT + "/dispose";
		public static final String SUSPEND_URL = POLICY_ROOT + "/suspend";
		public static final String RESUME_URL = POLICY_ROOT + "/resume";
		public static final String UPDATE_CONFIGURATION_URL = POLICY_ROOT + "/updateConfiguration";

		/**
		 * Policies are named by the argument "id", the same value that
		 * BUNDLE_MANAGER.ARG_BUNDLE_ID uses.
		 */
		public static final String ARG_POLICY_ID = "id";
		public static final String ARG_CONFIG = "config";
	}

	/**
	 * ADMIN_USERNAME and ADMIN_ROLE hold the same string but are separate constants, so a user
	 * name and a role can be changed independently.
	 */
	public static final class HTTP_AUTH {
		public static final String SIMULATOR_USERNAME = "simulator";
		public static final String GUEST_USERNAME = "guest";
		public static final String ADMIN_USERNAME = "admin";
		public static final String PASSWORD = "password";

		public static final String ADMIN_ROLE = "admin";
		
		public static final String CLIENT_ROLE = "client";

		public static final String INTERNAL_ROLE = "internal";
		
		public static final String REALM = "monterey-management";

		/**
		 * An enum value, unlike the strings above, is not a compile-time constant, so callers read
		 * it at run time instead of keeping a copied value.
		 */
		public static final AuthenticationMethod METHOD = AuthenticationMethod.DIGEST;
	}

	public static final class BUNDLE_MANAGER {
		public static final String BUNDLE_ROOT = ROOT + "/bundles";

		public static final String GET_BUNDLES_URL = BUNDLE_ROOT + "/fetch";

		public static final String ARG_BUNDLE_ID = "id";

		public static URL appendUrlForBundle(URL baseUrl, String bundleId) throws MalformedURLException {
			return new URL(baseUrl.toString() + GET_BUNDLES_URL + "?" + ARG_BUNDLE_ID + "=" + bundleId);
		}

		/**
		 * Reverses appendUrlForBundle: it splits the query on "&" and each pair on "=", then
		 * returns the value of the first pair named "id", or null if none matches. For example,
		 * "?id=b1" yields "b1". The URL must have a query string, and a matching pair must have a
		 * non-empty value after "=".
		 */
		public static String getBundleIdFromUrl(URL bundleUrl) {
			for (String query : bundleUrl.getQuery().split("&")) {
				String[] queryParts = query.split("=");
				if (queryParts[0].equals(ARG_BUNDLE_ID)) {
					return queryParts[1];
				}
			}

			return null;
		}
	}

	public static final class PING_MANAGER {
		/**
		 * PING_URL is the group root itself, "/root/ping", with no further path segment.
		 */
		public static final String PING_ROOT = ROOT + "/ping";
		public static final String PING_URL = PING_ROOT;
	}
}
