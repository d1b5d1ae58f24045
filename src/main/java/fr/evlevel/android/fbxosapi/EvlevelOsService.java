/*
 * Declares the box's HTTP endpoints as a Retrofit interface, each method returning an FbxCall of
 * the reply type. Factory builds one Retrofit implementation per box uid and keeps it in a map
 * together with the box configuration. Each implementation uses that uid's OkHttp client from
 * OkHttpClientFactory, the FbxCall adapter and a Gson converter with snake_case field names.
 * initService has to run first: it stores the application context that getInstance(configuration)
 * hands to the client factory, and it sets the current instance that getInstance() returns.
 * removeConfiguration forgets a box, so the next request for it builds a new service.
 */
package fr.evlevel.android.fbxosapi;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import fr.evlevel.android.fbxosapi.entity.AirMediaReceiver;
import fr.evlevel.android.fbxosapi.entity.Authorization;
import fr.evlevel.android.fbxosapi.entity.CallLog;
import fr.evlevel.android.fbxosapi.entity.Camera;
import fr.evlevel.android.fbxosapi.entity.CameraRecord;
import fr.evlevel.android.fbxosapi.entity.CameraRecordTimestamps;
import fr.evlevel.android.fbxosapi.entity.CatchupHeadingEntity;
import fr.evlevel.android.fbxosapi.entity.ConnectionConfiguration;
import fr.evlevel.android.fbxosapi.entity.ConnectionLog;
import fr.evlevel.android.fbxosapi.entity.ConnectionStatus;
import fr.evlevel.android.fbxosapi.entity.DHCPv6Configuration;
import fr.evlevel.android.fbxosapi.entity.DMZConfiguration;
import fr.evlevel.android.fbxosapi.entity.DownloadBlacklist;
import fr.evlevel.android.fbxosapi.entity.DownloadFile;
import fr.evlevel.android.fbxosapi.entity.DownloadPeer;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.fbxosapi.entity.DownloadTracker;
import fr.evlevel.android.fbxosapi.entity.DownloadsConfiguration;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.FTTHStatus;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.entity.FreeplugNetwork;
import fr.evlevel.android.fbxosapi.entity.HomeLink;
import fr.evlevel.android.fbxosapi.entity.HomeNode;
import fr.evlevel.android.fbxosapi.entity.HomeNodeRule;
import fr.evlevel.android.fbxosapi.entity.HomeNodeRuleConfiguration;
import fr.evlevel.android.fbxosapi.entity.HomePairingSession;
import fr.evlevel.android.fbxosapi.entity.HomeRuleConfigurationField;
import fr.evlevel.android.fbxosapi.entity.HomeTile;
import fr.evlevel.android.fbxosapi.entity.IPv6Configuration;
import fr.evlevel.android.fbxosapi.entity.InitPasswordData;
import fr.evlevel.android.fbxosapi.entity.LanConfiguration;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.LteConfiguration;
import fr.evlevel.android.fbxosapi.entity.NetworkControl;
import fr.evlevel.android.fbxosapi.entity.NetworkControlRule;
import fr.evlevel.android.fbxosapi.entity.NotificationTarget;
import fr.evlevel.android.fbxosapi.entity.ParentalFilter;
import fr.evlevel.android.fbxosapi.entity.ParentalFilterPlanning;
import fr.evlevel.android.fbxosapi.entity.Permission;
import fr.evlevel.android.fbxosapi.entity.PortForwardingConfig;
import fr.evlevel.android.fbxosapi.entity.RrdResult;
import fr.evlevel.android.fbxosapi.entity.RssFeed;
import fr.evlevel.android.fbxosapi.entity.RssFeedItem;
import fr.evlevel.android.fbxosapi.entity.ShareLink;
import fr.evlevel.android.fbxosapi.entity.StorageDisk;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.entity.TVBouquet;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecordConfiguration;
import fr.evlevel.android.fbxosapi.entity.TVRecordGenerator;
import fr.evlevel.android.fbxosapi.entity.TVRecordMedia;
import fr.evlevel.android.fbxosapi.entity.TVStatus;
import fr.evlevel.android.fbxosapi.entity.WifiConfiguration;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;
import fr.evlevel.android.fbxosapi.entity.WifiStation;
import fr.evlevel.android.fbxosapi.entity.XDSLStatus;
import fr.evlevel.android.fbxosapi.requestdata.AirMediaData;
import fr.evlevel.android.fbxosapi.requestdata.AuthorizeData;
import fr.evlevel.android.fbxosapi.requestdata.DHCPv6ConfigurationData;
import fr.evlevel.android.fbxosapi.requestdata.DownloadBlacklistData;
import fr.evlevel.android.fbxosapi.requestdata.DownloadTaskData;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;
import fr.evlevel.android.fbxosapi.requestdata.HomeEndpointValueData;
import fr.evlevel.android.fbxosapi.requestdata.HomePairingAnswersData;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeChangeGroupData;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeEditData;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeRenameData;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeRuleConfigurationData;
import fr.evlevel.android.fbxosapi.requestdata.LanHostRenameData;
import fr.evlevel.android.fbxosapi.requestdata.LteConfigurationData;
import fr.evlevel.android.fbxosapi.requestdata.MarkCallLogAsReadData;
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlData;
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlRuleData;
import fr.evlevel.android.fbxosapi.requestdata.NewDownloadTrackerData;
import fr.evlevel.android.fbxosapi.requestdata.NotificationTargetData;
import fr.evlevel.android.fbxosapi.requestdata.RequestPermissionsData;
import fr.evlevel.android.fbxosapi.requestdata.RrdData;
import fr.evlevel.android.fbxosapi.requestdata.RssFeedData;
import fr.evlevel.android.fbxosapi.requestdata.ShareLinkData;
import fr.evlevel.android.fbxosapi.requestdata.WakeOnLanData;
import fr.evlevel.android.fbxosapi.requestdata.WifiCustomKeyData;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The box's JSON API. Paths are relative to the box's API url (FbxConfiguration.getApiUrl()).
 */
public interface EvlevelOsService {

    /**
     * The current box's service.
     */
    static EvlevelOsService getInstance() {
        // Returns Factory.instance. That is null until initService has been given a box, and null
        // again after initService with a null box.
        return Factory.getInstance();
    }

    // Downloads

    @GET("downloads/")
    FbxCall<List<DownloadTask>> getDownloads();

    /**
     * Retrofit writes the long id into the path as its decimal text.
     */
    @GET("downloads/{id}")
    FbxCall<DownloadTask> getDownload(@Path("id") long taskId);

    /**
     * The fields go url-encoded in the request body, and Retrofit leaves out a field whose value
     * is null.
     */
    @FormUrlEncoded
    @POST("downloads/add")
    FbxCall<Void> addDownloadFromUrl(@Field("download_url") String url);

    /**
     * The part must already carry its form name and file name, for example as built with
     * MultipartBody.Part.createFormData, because the annotation gives none.
     */
    @Multipart
    @POST("downloads/add_file")
    FbxCall<Void> addDownloadFromFile(@Part MultipartBody.Part file);

    /**
     * url may hold several links separated by commas.
     */
    @FormUrlEncoded
    @POST("downloads/add")
    FbxCall<Void> addDownloadAdvanced(@Field("download_url") String url, @Field("username") String username,
                                      @Field("password") String password, @Field("recursive") boolean isFolder,
                                      @Field("download_dir") String destination);

    @DELETE("downloads/{id}")
    FbxCall<Void> deleteDownload(@Path("id") long id);

    @DELETE("downloads/{id}/erase")
    FbxCall<Void> deleteDownloadEraseFiles(@Path("id") long id);

    /**
     * editDownloadState and editDownloadRatio share this path and method and differ only in body
     * type. The Factory's Gson has no serializeNulls, so each body sends only the fields it sets.
     */
    @PUT("downloads/{id}")
    FbxCall<DownloadTask> editDownloadState(@Path("id") long id, @Body DownloadTaskData.Status status);

    @PUT("downloads/{id}")
    FbxCall<DownloadTask> editDownloadRatio(@Path("id") long id, @Body DownloadTaskData.Ratio ratio);

    @GET("downloads/{id}/files")
    FbxCall<List<DownloadFile>> getDownloadFiles(@Path("id") long taskId);

    /**
     * fileId is a String path segment that Retrofit percent-encodes, so characters that are not
     * valid in a path reach the box escaped.
     */
    @PUT("downloads/{id}/files/{fileId}")
    FbxCall<DownloadFile> editDownloadFile(@Path("id") long taskId, @Path("fileId") String fileId, @Body DownloadFile file);

    @GET("downloads/{id}/trackers")
    FbxCall<List<DownloadTracker>> getDownloadTrackers(@Path("id") long taskId);

    @POST("downloads/{id}/trackers")
    FbxCall<Void> createDownloadTracker(@Path("id") long taskId, @Body NewDownloadTrackerData tracker);

    @HTTP(method = "DELETE", path = "downloads/{id}/trackers/{announce}", hasBody = true)
    FbxCall<Void> removeDownloadTracker(@Path("id") long taskId, @Path("announce") String announce, @Body DownloadTracker tracker);

    /**
     * announce is a path segment here as well. Retrofit percent-encodes it, slashes included, so a
     * tracker url stays a single segment.
     */
    @PUT("downloads/{id}/trackers/{announce}")
    FbxCall<Void> editDownloadTracker(@Path("id") long taskId, @Path("announce") String announce, @Body DownloadTracker tracker);

    @GET("downloads/{id}/peers")
    FbxCall<List<DownloadPeer>> getDownloadPeers(@Path("id") long taskId);

    @GET("downloads/{id}/blacklist")
    FbxCall<List<DownloadBlacklist>> getDownloadBlacklist(@Path("id") long taskId);

    @DELETE("downloads/{id}/blacklist/empty")
    FbxCall<Void> emptyDownloadBlacklist(@Path("id") long taskId);

    /**
     * Takes a host alone, with no task id, unlike the per-task blacklist calls above it.
     */
    @DELETE("downloads/blacklist/{host}")
    FbxCall<Void> deleteDownloadBlacklistEntry(@Path("host") String host);

    @POST("downloads/blacklist")
    FbxCall<Void> createDownloadBlacklistEntry(@Body DownloadBlacklistData entry);

    @GET("downloads/feeds/")
    FbxCall<List<RssFeed>> getDownloadFeeds();

    @POST("downloads/feeds/")
    FbxCall<RssFeed> createDownloadFeed(@Body RssFeedData feed);

    @POST("downloads/feeds/{id}/mark_all_as_read")
    FbxCall<Void> markDownloadFeedAsRead(@Path("id") long feedId);

    @DELETE("downloads/feeds/{id}")
    FbxCall<Void> deleteDownloadFeed(@Path("id") long feedId);

    @POST("downloads/feeds/{id}/fetch")
    FbxCall<Void> fetchDownloadFeed(@Path("id") long feedId);

    /**
     * The task's log, as one text.
     */
    @GET("downloads/{id}/log")
    FbxCall<String> getDownloadLog(@Path("id") long taskId);

    @GET("downloads/feeds/{id}/items/")
    FbxCall<List<RssFeedItem>> getDownloadFeedItems(@Path("id") long feedId);

    /**
     * Two path ids bind by name: the feed, then the item within it.
     */
    @PUT("downloads/feeds/{id}/items/{itemId}")
    FbxCall<RssFeedItem> editDownloadFeedItem(@Path("id") long feedId, @Path("itemId") long itemId, @Body RssFeedItem item);

    /**
     * Adds a download of the item's link.
     */
    @POST("downloads/feeds/{id}/items/{itemId}/download")
    FbxCall<Void> downloadFeedItem(@Path("id") long feedId, @Path("itemId") long itemId);

    @GET("downloads/config/")
    FbxCall<DownloadsConfiguration> getDownloadsConfiguration();

    @PUT("downloads/config/")
    FbxCall<DownloadsConfiguration> setDownloadsConfiguration(@Body DownloadsConfiguration configuration);

    // Files; paths are Base64 and "" is the root

    @GET("fs/ls/{path}")
    FbxCall<List<EvlevelFile>> listFiles(@Path("path") String path);

    /**
     * mkdir and rename reply with a String, while the calls below that remove, extract, archive,
     * copy or move reply with a FileTask.
     */
    @POST("fs/mkdir/")
    FbxCall<String> createDirectory(@Body FileOperationData.CreateDirectory operation);

    @POST("fs/rename/")
    FbxCall<String> renameFile(@Body FileOperationData.Rename operation);

    @POST("fs/rm/")
    FbxCall<FileTask> deleteFiles(@Body FileOperationData.Remove operation);

    @POST("fs/extract/")
    FbxCall<FileTask> extractArchive(@Body FileOperationData.Extract operation);

    @POST("fs/archive/")
    FbxCall<FileTask> archiveFiles(@Body FileOperationData.Archive operation);

    @POST("fs/cp/")
    FbxCall<FileTask> copyFiles(@Body FileOperationData.Copy operation);

    @POST("fs/mv/")
    FbxCall<FileTask> moveFiles(@Body FileOperationData.Move operation);

    @GET("fs/tasks/")
    FbxCall<List<FileTask>> getFileTasks();

    /**
     * Replies with a list of file tasks, not with the deleted task alone.
     */
    @DELETE("fs/tasks/{id}")
    FbxCall<List<FileTask>> deleteFileTask(@Path("id") long taskId);

    @PUT("fs/tasks/{id}")
    FbxCall<FileTask> setFileTaskState(@Path("id") long taskId, @Body FileOperationData.UpdateTaskState state);

    /**
     * Each StorageDisk in the reply goes through the StorageDisk.Deserializer registered on the
     * Factory's Gson.
     */
    @GET("storage/disk/")
    FbxCall<List<StorageDisk>> getStorageDisks();

    @Streaming
    @GET("dl/{path}")
    FbxCall<ResponseBody> downloadFile(@Path("path") String path);

    /**
     * path is relative to the API url, as a camera record's stream url is.
     */
    @Streaming
    @GET
    FbxCall<ResponseBody> downloadCameraFile(@Url String path);

    // Sharing and AirMedia

    @POST("share_link/")
    FbxCall<ShareLink> createShareLink(@Body ShareLinkData shareLink);

    @DELETE("share_link/{token}")
    FbxCall<Void> deleteShareLink(@Path("token") String token);

    @GET("share_link/")
    FbxCall<List<ShareLink>> getShareLinks();

    @GET("airmedia/receivers/")
    FbxCall<List<AirMediaReceiver>> getAirMediaReceivers();

    /**
     * Retrofit percent-encodes the receiver name, so a name with spaces or slashes stays a single
     * path segment.
     */
    @POST("airmedia/receivers/{name}/")
    FbxCall<Void> sendAirMedia(@Path("name") String receiverName, @Body AirMediaData data);

    // TV

    @GET("tv/status/")
    FbxCall<TVStatus> getTvStatus();

    /**
     * The reply is a JSON object read as a Map from its keys to channels, not as a list.
     */
    @GET("tv/channels/")
    FbxCall<Map<String, TVChannel>> getTvChannels();

    @GET("tv/bouquets/")
    FbxCall<List<TVBouquet>> getTvBouquets();

    @GET("tv/bouquets/{id}/channels/")
    FbxCall<List<TVBouquetChannel>> getTvBouquetChannels(@Path("id") long bouquetId);

    @GET("tv/programs/{id}")
    FbxCall<TVProgram> getTvProgram(@Path("id") String programId);

    /**
     * channelUuid and date are both path segments, and the long date is written as its decimal
     * text.
     */
    @GET("tv/epg/highlights/{channel}/{date}")
    FbxCall<List<TVProgram>> getTvProgramHighlights(@Path("channel") String channelUuid, @Path("date") long date);

    @GET("tv/epg/by_channel/{channel}/{date}")
    FbxCall<TVProgram.Map> getTvProgramsByChannel(@Path("channel") String channelUuid, @Path("date") long date);

    @GET("tv/live_token/")
    FbxCall<String> getMyCanalToken();

    // Recordings

    @GET("pvr/programmed/")
    FbxCall<List<TVRecord>> getProgrammedTvRecords();

    /**
     * Finished records use TVRecord.Finished, and editFinishedTvRecord below takes and returns
     * that type as well.
     */
    @GET("pvr/finished/")
    FbxCall<List<TVRecord.Finished>> getFinishedTvRecords();

    @POST("pvr/programmed/")
    FbxCall<TVRecord> createTvRecord(@Body TVRecord record);

    @PUT("pvr/programmed/{id}")
    FbxCall<TVRecord> editProgrammedTvRecord(@Path("id") long id, @Body TVRecord record);

    /**
     * Programmed and finished records are edited under separate paths with separate body types, so
     * a record of one kind cannot be sent to the other's method.
     */
    @PUT("pvr/finished/{id}")
    FbxCall<TVRecord.Finished> editFinishedTvRecord(@Path("id") long id, @Body TVRecord.Finished record);

    @DELETE("pvr/programmed/{id}")
    FbxCall<Void> deleteProgrammedTvRecord(@Path("id") long id);

    @DELETE("pvr/finished/{id}")
    FbxCall<Void> deleteFinishedTvRecord(@Path("id") long id);

    @POST("pvr/programmed/{id}/stop")
    FbxCall<TVRecord> stopTvRecord(@Path("id") long id);

    @POST("pvr/finished/{id}/archive")
    FbxCall<TVRecord> archiveTvRecord(@Path("id") long id);

    @GET("pvr/generator/{id}")
    FbxCall<TVRecordGenerator> getTvRecordGenerator(@Path("id") long id);

    @POST("pvr/generator/")
    FbxCall<TVRecordGenerator> createTvRecordGenerator(@Body TVRecordGenerator generator);

    @PUT("pvr/generator/{id}")
    FbxCall<TVRecordGenerator> editTvRecordGenerator(@Path("id") long id, @Body TVRecordGenerator generator);

    @DELETE("pvr/generator/{id}")
    FbxCall<Void> deleteTvRecordGenerator(@Path("id") long id);

    @GET("pvr/config/")
    FbxCall<TVRecordConfiguration> getTvRecordsConfiguration();

    @PUT("pvr/config/")
    FbxCall<TVRecordConfiguration> setTvRecordsConfiguration(@Body TVRecordConfiguration configuration);

    @GET("pvr/media/")
    FbxCall<List<TVRecordMedia>> getTvRecordsMediaList();

    // Home automation

    @GET("home/nodes/{id}")
    FbxCall<HomeNode> getHomeNode(@Path("id") long nodeId);

    @DELETE("home/nodes/{id}")
    FbxCall<Void> deleteHomeNode(@Path("id") long nodeId);

    /**
     * renameHomeNode, changeGroupHomeNode and editHomeNode all PUT to the same node path. Only the
     * body class differs, and null fields are omitted, so each one changes only what its body
     * sets.
     */
    @PUT("home/nodes/{id}")
    FbxCall<HomeNode> renameHomeNode(@Path("id") long nodeId, @Body HomeNodeRenameData data);

    @PUT("home/nodes/{id}")
    FbxCall<HomeNode> changeGroupHomeNode(@Path("id") long nodeId, @Body HomeNodeChangeGroupData data);

    @PUT("home/nodes/{id}")
    FbxCall<HomeNode> editHomeNode(@Path("id") long nodeId, @Body HomeNodeEditData data);

    /**
     * Two path ids: the node first, then the endpoint within it.
     */
    @PUT("home/endpoints/{nodeId}/{endpointId}")
    FbxCall<Void> setHomeEndpointValue(@Path("nodeId") long nodeId, @Path("endpointId") long endpointId, @Body HomeEndpointValueData value);

    /**
     * Unlike most deletes here, this one replies with a body, read as a HomeLink.
     */
    @DELETE("home/links/{id}")
    FbxCall<HomeLink> deleteHomeLink(@Path("id") long linkId);

    @GET("home/nodes/{id}/rules/new")
    FbxCall<List<HomeNodeRule>> getHomeNodeNewRules(@Path("id") long nodeId);

    /**
     * Path values bind by name, not by argument order, so nodeId fills the last segment although
     * it is the first argument. role goes as a query parameter, for example role=1 for a role of
     * 1.
     */
    @GET("home/rules/template/{name}/{nodeId}")
    FbxCall<List<HomeNodeRuleConfiguration>> getHomeNodeTemplateRuleConfiguration(@Path("nodeId") long nodeId, @Path("name") String ruleName, @Query("role") int role);

    /**
     * The same by-name binding places ruleId before nodeId. Here a rule is chosen by its numeric
     * id, while the template call above and createHomeNodeRule choose it by name.
     */
    @GET("home/rules/{ruleId}/{nodeId}")
    FbxCall<List<HomeNodeRuleConfiguration>> getHomeNodeExistingRuleConfiguration(@Path("nodeId") long nodeId, @Path("ruleId") long ruleId, @Query("role") int role);

    @POST("home/rules/template/{name}")
    FbxCall<List<HomeRuleConfigurationField>> createHomeNodeRule(@Path("name") String ruleName, @Body HomeNodeRuleConfigurationData.Create data);

    /**
     * Editing sends the base HomeNodeRuleConfigurationData, while creating sends its Create
     * variant to the template path.
     */
    @PUT("home/rules/{ruleId}")
    FbxCall<List<HomeRuleConfigurationField>> editHomeNodeRule(@Path("ruleId") long ruleId, @Body HomeNodeRuleConfigurationData data);

    @GET("home/tileset/")
    FbxCall<List<HomeTile>> getHomeTileset();

    @GET("camera/")
    FbxCall<List<Camera>> getCameras();

    /**
     * The id is a boxed Long. Retrofit refuses a null path value with an IllegalArgumentException
     * instead of sending a request.
     */
    @GET("camera/{id}/records/")
    FbxCall<List<CameraRecord>> getCameraRecords(@Path("id") Long cameraId);

    /**
     * Deletes a set of records in one POST with a body, while deleteCameraRecord below deletes one
     * record through a query parameter on a DELETE.
     */
    @POST("camera/{id}/records/delete")
    FbxCall<Void> deleteCameraRecordList(@Path("id") Long cameraId, @Body CameraRecordTimestamps records);

    /**
     * Deletes the one record of the camera that streamUrl points at.
     */
    @DELETE("camera/{id}/records/")
    FbxCall<Void> deleteCameraRecord(@Path("id") long cameraId, @Query("stream_url") String streamUrl);

    /**
     * Starts pairing a new device: the session and its first step.
     */
    @POST("home/pairing/")
    FbxCall<HomePairingSession> startHomePairing();

    /**
     * Answers the current step; the session comes back with its next step, or with the paired node
     * once done.
     */
    @POST("home/pairing/{id}/answers")
    FbxCall<HomePairingSession> answerHomePairing(@Path("id") long sessionId, @Body HomePairingAnswersData data);

    // LAN

    @GET("lan/browser/{interface}/")
    FbxCall<List<LanHost>> getLanHosts(@Path("interface") String lanInterface);

    /**
     * Sets the host's name; the host comes back with it.
     */
    @PUT("lan/browser/{interface}/{id}")
    FbxCall<LanHost> renameLanHost(@Path("interface") String lanInterface, @Path("id") String hostId, @Body LanHostRenameData data);

    /**
     * The box forgets the host (an inactive one).
     */
    @DELETE("lan/browser/{interface}/{id}")
    FbxCall<Void> removeLanHost(@Path("interface") String lanInterface, @Path("id") String hostId);

    /**
     * Sends a wake on LAN packet to a MAC address on the interface.
     */
    @POST("lan/wol/{interface}/")
    FbxCall<Void> wakeLanHost(@Path("interface") String lanInterface, @Body WakeOnLanData data);

    /**
     * Reading and writing share the path and the LanConfiguration type.
     */
    @GET("lan/config/")
    FbxCall<LanConfiguration> getLanConfiguration();

    @PUT("lan/config/")
    FbxCall<LanConfiguration> setLanConfiguration(@Body LanConfiguration configuration);

    // Wi-Fi

    @GET("wifi/bss/")
    FbxCall<List<WifiConfiguration.Bss>> getWifiBss();

    /**
     * Writes the global part as WifiConfiguration.Global, while getWifiBss reads the per-BSS part
     * as WifiConfiguration.Bss.
     */
    @PUT("wifi/config/")
    FbxCall<WifiConfiguration.Global> setWifiConfiguration(@Body WifiConfiguration.Global configuration);

    /**
     * apId picks the access point and mac the station on it; both are written into the path.
     */
    @GET("wifi/ap/{apId}/stations/{mac}")
    FbxCall<WifiStation> getWifiAccessPointStation(@Path("apId") int apId, @Path("mac") String mac);

    @GET("wifi/custom_key/")
    FbxCall<List<WifiCustomKey>> getWifiCustomKeys();

    @POST("wifi/custom_key/")
    FbxCall<WifiCustomKey> createWifiCustomKey(@Body WifiCustomKeyData key);

    @DELETE("wifi/custom_key/{id}")
    FbxCall<Void> deleteWifiCustomKey(@Path("id") long id);

    // Connection and network settings

    @GET("connection/")
    FbxCall<ConnectionStatus> getConnectionStatus();

    /**
     * Reading returns ConnectionConfiguration.Result, but writing sends a plain
     * ConnectionConfiguration and gets a Result back.
     */
    @GET("connection/config/")
    FbxCall<ConnectionConfiguration.Result> getConnectionConfiguration();

    @PUT("connection/config/")
    FbxCall<ConnectionConfiguration.Result> setConnectionConfiguration(@Body ConnectionConfiguration configuration);

    @GET("connection/ipv6/config/")
    FbxCall<IPv6Configuration.Result> getConnectionIpv6Configuration();

    /**
     * Replies with no body, unlike the IPv4 connection write above, which returns the
     * configuration.
     */
    @PUT("connection/ipv6/config/")
    FbxCall<Void> setConnectionIpv6Configuration(@Body IPv6Configuration configuration);

    @GET("dhcpv6/config/")
    FbxCall<DHCPv6Configuration> getDhcpv6Configuration();

    /**
     * Sends a DHCPv6ConfigurationData and reads the reply as a DHCPv6Configuration.
     */
    @PUT("dhcpv6/config/")
    FbxCall<DHCPv6Configuration> setDhcpv6Configuration(@Body DHCPv6ConfigurationData configuration);

    @GET("connection/ftth/")
    FbxCall<FTTHStatus> getConnectionFTTHStatus();

    @GET("connection/xdsl/")
    FbxCall<XDSLStatus> getConnectionXDSLStatus();

    @GET("connection/logs/")
    FbxCall<List<ConnectionLog>> getConnectionLogs();

    /**
     * A DELETE on the whole logs collection, not on one entry.
     */
    @DELETE("connection/logs/")
    FbxCall<Void> removeConnectionLogs();

    /**
     * History of a statistics database between two dates (seconds).
     */
    @POST("rrd/")
    FbxCall<RrdResult> getRrdData(@Body RrdData data);

    @GET("fw/dmz/")
    FbxCall<DMZConfiguration> getDmzConfiguration();

    @PUT("fw/dmz/")
    FbxCall<DMZConfiguration> setDmzConfiguration(@Body DMZConfiguration configuration);

    /**
     * Rules are read as PortForwardingConfig.Result, while add and edit send a plain
     * PortForwardingConfig.
     */
    @GET("fw/redir/")
    FbxCall<List<PortForwardingConfig.Result>> getPortForwardingConfiguration();

    @POST("fw/redir/")
    FbxCall<PortForwardingConfig.Result> addPortForwardingConfiguration(@Body PortForwardingConfig configuration);

    /**
     * Editing one rule replies with a list of rules, whereas adding replies with a single rule.
     */
    @PUT("fw/redir/{id}")
    FbxCall<List<PortForwardingConfig.Result>> editPortForwardingConfiguration(@Path("id") long id, @Body PortForwardingConfig configuration);

    @DELETE("fw/redir/{id}")
    FbxCall<Void> deletePortForwardingConfiguration(@Path("id") long id);

    @GET("connection/lte/config/")
    FbxCall<LteConfiguration> getLteConfiguration();

    /**
     * Sends an LteConfigurationData and reads the reply as an LteConfiguration.
     */
    @PUT("connection/lte/config/")
    FbxCall<LteConfiguration> setLteConfiguration(@Body LteConfigurationData configuration);

    @GET("freeplug/")
    FbxCall<List<FreeplugNetwork>> getFreeplugNetworks();

    /**
     * The id is a String path segment here, unlike the numeric ids used in most other calls.
     */
    @POST("freeplug/{id}/reset/")
    FbxCall<Void> resetFreeplug(@Path("id") String freeplugId);

    // Parental control

    @GET("parental/filter/{id}/planning")
    FbxCall<ParentalFilterPlanning> getParentalFilterPlanning(@Path("id") long filterId);

    @PUT("parental/filter/{id}/planning")
    FbxCall<ParentalFilterPlanning> editParentalFilterPlanning(@Path("id") long filterId, @Body ParentalFilterPlanning planning);

    /**
     * profileId selects the network control profile, and the rule calls below nest under it.
     */
    @GET("network_control/{id}/rules/")
    FbxCall<List<NetworkControlRule>> getNetworkControlRules(@Path("id") long profileId);

    /**
     * Editing and creating a rule send the same NetworkControlRuleData and reply with the rule.
     */
    @PUT("network_control/{id}/rules/{ruleId}")
    FbxCall<NetworkControlRule> editNetworkControlRule(@Path("id") long profileId, @Path("ruleId") long ruleId, @Body NetworkControlRuleData rule);

    @PUT("network_control/{id}")
    FbxCall<NetworkControl> editNetworkControl(@Path("id") long profileId, @Body NetworkControlData networkControl);

    @GET("network_control/")
    FbxCall<List<NetworkControl>> getNetworkControls();

    @GET("parental/filter/")
    FbxCall<List<ParentalFilter.Result>> getParentalFilters();

    @POST("network_control/{id}/rules/")
    FbxCall<NetworkControlRule> createNetworkControlRule(@Path("id") long profileId, @Body NetworkControlRuleData rule);

    /**
     * Both the profile id and the rule id are needed to delete a rule.
     */
    @DELETE("network_control/{id}/rules/{ruleId}")
    FbxCall<Void> deleteNetworkControlRule(@Path("id") long profileId, @Path("ruleId") long ruleId);

    // Calls

    @GET("call/log/")
    FbxCall<List<CallLog>> getCallLogs();

    /**
     * A PUT of the log entry with a MarkCallLogAsReadData body, which replies with the updated
     * entry.
     */
    @PUT("call/log/{id}")
    FbxCall<CallLog> markCallLogAsRead(@Path("id") long id, @Body MarkCallLogAsReadData data);

    @DELETE("call/log/{id}")
    FbxCall<Void> deleteCallLog(@Path("id") long id);

    // System, app rights, notifications, VPN

    @GET("system/")
    FbxCall<SystemConfiguration> getSystemConfiguration();

    /**
     * Delivered once the user has answered on the box: granted, or an ApiException (denied).
     */
    @POST("login/authorize/")
    FbxCall<Authorization> authorizeTracked(@Body AuthorizeData data);

    @POST("password/")
    FbxCall<Void> initPassword(@Body InitPasswordData data);

    /**
     * A JSON object read as a Map from its keys to Permission values.
     */
    @GET("permissions/")
    FbxCall<Map<String, Permission>> getPermissions();

    @POST("permissions/")
    FbxCall<Void> requestPermissions(@Body RequestPermissionsData data);

    /**
     * The target is addressed by the appUuid string rather than by a numeric id.
     */
    @GET("notif/targets/{id}")
    FbxCall<NotificationTarget> getNotificationTarget(@Path("id") String appUuid);

    @DELETE("notif/targets/{id}")
    FbxCall<Void> deleteNotificationTarget(@Path("id") String appUuid);

    @POST("notif/targets/")
    FbxCall<NotificationTarget> createNotificationTarget(@Body NotificationTargetData target);

    /**
     * Only the fields set in target change.
     */
    @PUT("notif/targets/{id}")
    FbxCall<NotificationTarget> editNotificationTarget(@Path("id") String appUuid, @Body NotificationTargetData target);

    @Streaming
    @GET("vpn/{server}/download_config/{login}")
    FbxCall<ResponseBody> downloadVpnUserConfiguration(@Path("server") String vpnServerName, @Path("login") String userLogin);

    /**
     * Holds the shared Gson, the logging switches and the per-uid service cache. Its cache methods
     * are static synchronized, so they lock Factory.class.
     */
    class Factory {
        /**
         * Logs the box traffic through sLogger.
         */
        public static boolean sLogs = false;
        /**
         * Public and non-final, so it can be replaced. The default forwards to android.util.Log at
         * debug and error level.
         */
        public static Logger sLogger = new Logger() {
            @Override
            public void d(String tag, String message) {
                Log.d(tag, message);
            }

            @Override
            public void e(String tag, String message, Throwable throwable) {
                Log.e(tag, message, throwable);
            }
        };
        /**
         * snake_case mapping: a field apiBaseUrl reads and writes the JSON key api_base_url.
         * Discovery uses this instance directly as well. Because serializeNulls is not set, null
         * fields are left out of request bodies.
         */
        public static Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(CatchupHeadingEntity.class, new CatchupHeadingEntity.TypeAdapter())
                .registerTypeAdapter(StorageDisk.class, new StorageDisk.Deserializer())
                .create();
        /**
         * The current box's service.
         */
        public static EvlevelOsService instance;

        /**
         * Keyed by box uid. removeConfiguration drops an entry, and initService drops the entry of
         * the box it is given.
         */
        private static final HashMap<String, EvlevelOsService> sServices = new HashMap<>();
        /**
         * Filled together with sServices. initService leaves it in place, and the rebuilt service
         * overwrites the entry with the new configuration.
         */
        private static final HashMap<String, FbxConfiguration> sConfigurations = new HashMap<>();
        /**
         * Set by initService. Before that it is null, and getInstance(configuration) passes
         * whatever it holds to the client factory.
         */
        private static Context sContext;

        public interface Logger {
            void d(String tag, String message);

            void e(String tag, String message, Throwable throwable);
        }

        /**
         * Not synchronized: returns whatever initService stored last.
         */
        public static EvlevelOsService getInstance() {
            return instance;
        }

        /**
         * The service of one box, kept per uid until removeConfiguration.
         */
        public static synchronized EvlevelOsService getInstance(FbxConfiguration configuration) {
            // configuration must not be null, because its uid is read before anything else.
            EvlevelOsService service = sServices.get(configuration.getEvlevelUid());
            if (service == null) {
                // Each new service gets its own client for the uid, with BASIC logging if sLogs
                // was true when it was built. A later change to sLogs affects only services built
                // after the change.
                service = new Retrofit.Builder()
                        .baseUrl(configuration.getApiUrl())
                        .client(OkHttpClientFactory.createClient(sContext, configuration.getEvlevelUid(),
                                sLogs ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE))
                        .addCallAdapterFactory(new FbxCall.AdapterFactory())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .callbackExecutor(new Executor() {
                            @Override
                            public void execute(Runnable command) {
                                // Runs each Retrofit callback on the thread that delivers the
                                // result, instead of posting it to the main thread as Retrofit's
                                // Android default does.
                                command.run();
                            }
                        })
                        .build()
                        .create(EvlevelOsService.class);
                // The service and its configuration are stored under the same uid.
                sServices.put(configuration.getEvlevelUid(), service);
                sConfigurations.put(configuration.getEvlevelUid(), configuration);
            }
            return service;
        }

        /**
         * Binds the current service to the current box, or to none.
         */
        public static synchronized void initService(Context context, FbxConfiguration current, String appName, boolean logs) {
            // The application context is kept so that no Activity is held by this static field.
            sContext = context.getApplicationContext();
            sLogs = logs;
            // Cleared first, so a null current leaves no current service.
            instance = null;
            if (current != null) {
                // Removed before rebuilding, so the current box gets a service built with the
                // logging flag and context just set. For example, a call with logs true after an
                // earlier call with false rebuilds the service with BASIC logging.
                sServices.remove(current.getEvlevelUid());
                instance = getInstance(current);
            }
        }

        /**
         * instance is left as it is. If uid is the current box, getInstance() still returns its
         * old service.
         */
        public static synchronized void removeConfiguration(String uid) {
            sServices.remove(uid);
            sConfigurations.remove(uid);
        }

        /**
         * Returns the configuration stored when the uid's service was built, or null for a uid
         * that is unknown or has been removed.
         */
        static synchronized FbxConfiguration getConfiguration(String uid) {
            return sConfigurations.get(uid);
        }
    }
}
