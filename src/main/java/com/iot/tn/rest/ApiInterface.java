/*
 * Declares the app's HTTP endpoints as Retrofit service methods for accounts, firmware versions,
 * collections, devices, rooms, alarms, sharing and raw URL fetches. Each method only builds a
 * Call, and nothing is sent until the caller executes or enqueues it. Most endpoints carry a
 * token_id, as a form field on POST or as a query parameter on GET. Relative paths resolve against
 * the base URL of the Retrofit instance that creates this interface. Replies that carry data come
 * back in BaseResponseType wrappers and status-only replies as BaseResponse, whose getError
 * helpers turn a finished Call into an error string, or null on success.
 */
package com.iot.tn.rest;

import com.iot.tn.app.base.BaseResponseType;
import com.iot.tn.app.checkupdate.CodeVersion;
import com.iot.tn.app.collection.MCollection;
import com.iot.tn.app.device.Device;
import com.iot.tn.app.devicedata.AddDeviceDataResponse;
import com.iot.tn.app.devicedata.DeviceDataListResponse;
import com.iot.tn.app.deviceshare.DeviceShare;
import com.iot.tn.app.room.Room;
import com.iot.tn.app.user.User;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiInterface {
    //-----------User
    @FormUrlEncoded
    @POST("user/register")
    Call<BaseResponseType<User>> register(@Field("phone") String phone, @Field("password") String password);

    /**
     * Sends phone and password as form fields exactly as given; nothing in this interface hashes
     * the password.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<BaseResponseType<User>> login(@Field("phone") String phone, @Field("password") String password);

    /**
     * The token travels in the query string, e.g. user/getFullProfile?token_id=abc.
     */
    @GET("user/getFullProfile")
    Call<BaseResponseType<User>> profile(@Query("token_id") String token_id);

    @FormUrlEncoded
    @POST("user/changePasswordByPhoneNumber")
    Call<BaseResponseType<User>> resetPassWhenForgot(@Field("phone") String phone, @Field("password") String password);

    /**
     * Old and new passwords are sent next to the token, and the reply is read as a User wrapper
     * like login.
     */
    @FormUrlEncoded
    @POST("user/changePassword")
    Call<BaseResponseType<User>> changePass(@Field("token_id") String token_id, @Field("oldPassword") String oldPWD,
                                            @Field("newPassword") String newPWD);

    /**
     * Each map entry becomes one extra part named by its key, so plain text fields must be wrapped
     * as RequestBody; the file part carries its own name and headers.
     */
    @Multipart
    @POST("user/updateprofile")
    Call<BaseResponse> updateProfile(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> field);

    //-----------Version

    @GET("device/getVersion")
    Call<BaseResponseType<List<CodeVersion>>> getCodeUpdate(@Query("token_id") String token_id);

    //-----------Collection
    @FormUrlEncoded
    @POST("device/addCollection")
    Call<BaseResponse> addCollection(@Field("token_id") String token_id, @Field("name") String name,
                                     @Field("data_cmd") String dataCmd);

    /**
     * Differs from addCollection only by collection_id, which selects the collection to overwrite;
     * the int is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("device/updateCollection")
    Call<BaseResponse> updateCollection(@Field("token_id") String token_id, @Field("name") String name,
                                        @Field("data_cmd") String dataCmd, @Field("collection_id") int id);

    @GET("device/listCollection")
    Call<BaseResponseType<List<MCollection>>> getCollectionList(@Query("token_id") String token_id);

    @FormUrlEncoded
    @POST("device/deleteCollection")
    Call<BaseResponse> deleteCollection(@Field("token_id") String token_id, @Field("collection_id") int collection_Id);

    //----------Device
    @FormUrlEncoded
    @POST("device/addlistdevice")
    Call<BaseResponse> addDeviceList(@FieldMap Map<String, String> fields);

    @GET("device/listofuser")
    Call<BaseResponseType<List<Device>>> getDeviceList(@Query("token_id") String token_id);

    @FormUrlEncoded
    @POST("device/delete")
    Call<BaseResponse> deleteDevice(@Field("token_id") String token_id, @Field("device_id") String device_id);

    /**
     * FieldMap endpoints take every form field, token included, from the map, so the caller must
     * use the key names the server expects.
     */
    @FormUrlEncoded
    @POST("device/updateinfo")
    Call<BaseResponse> updateDevice(@FieldMap Map<String, String> fields);

    //-------Room
    @GET("device/listOfRoom")
    Call<BaseResponseType<List<Room>>> getRoomList(@Query("token_id") String token_id);

    /**
     * Add, update and delete for rooms all take a free-form map, so the token and the room
     * identifier go in as map entries.
     */
    @FormUrlEncoded
    @POST("device/addRoom")
    Call<BaseResponse> addRoom(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("device/updateRoom")
    Call<BaseResponse> updateRoom(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("device/deleteRoom")
    Call<BaseResponse> deleteRoom(@FieldMap Map<String, String> fields);

    //-------DataAlarm
    @FormUrlEncoded
    @POST("alarm/listalarm")
    Call<DeviceDataListResponse> getAlarms(@Field("token_id") String token_id, @Field("device_id") String device_id);

    /**
     * Unlike most writes, alarm add and update return AddDeviceDataResponse instead of a plain
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("alarm/addalarm")
    Call<AddDeviceDataResponse> addAlarm(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("alarm/updatealarm")
    Call<AddDeviceDataResponse> updateAlarm(@FieldMap Map<String, String> fields);

    /**
     * data_id picks one alarm within the device named by device_id.
     */
    @FormUrlEncoded
    @POST("alarm/deletealarm")
    Call<BaseResponse> deleteAlarm(@Field("token_id") String token_id, @Field("device_id") String device_id, @Field("data_id") int id);

    @FormUrlEncoded
    @POST("user/feedback")
    Call<BaseResponse> feedback(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("device/shareDevice")
    Call<BaseResponse> shareDevice(@FieldMap Map<String, String> fields);

    /**
     * Removes one user's access to one device, so all three ids are needed.
     */
    @FormUrlEncoded
    @POST("device/deleteDeviceShare")
    Call<BaseResponse> deleteDeviceShare(@Field("token_id") String token_id, @Field("device_id") String device_id,
                                         @Field("user_id") String user_id);

    /**
     * Lists shares this user has given out; getDeviceReceive below lists shares given to this
     * user.
     */
    @GET("device/listDeviceShare")
    Call<BaseResponseType<List<DeviceShare>>> getDeviceShare(@Query("token_id") String token_id);

    @GET("device/listDeviceReceived")
    Call<BaseResponseType<List<DeviceShare>>> getDeviceReceive(@Query("token_id") String token_id);

    //---------other link
    @GET
    Call<ResponseBody> getbyUrl(@Url String url);

    @GET
    Call<ResponseBody> getbyUrl(@Url String url, @QueryMap Map<String, String> params);

    /**
     * The device and target room are passed only through map entries.
     */
    @FormUrlEncoded
    @POST("device/changeDeviceRoom")
    Call<BaseResponse> moveDeviceToRoom(@FieldMap Map<String, String> fields);
}
