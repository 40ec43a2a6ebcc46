package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TaxophoneApiService {
    /**
     * Авторизация пользователя
     *
     * @param name          Имя
     * @param phone         Телефон
     */
    @GET
    Call<JsonObject> startAuth(
            @Url String url,
            @Query("name") String name,
            @Query("phone") String phone);

    /**
     * Заверщение авторизации
     *
     * @param phone         Номер телефона
     * @param code          Присланный код авторизации
     */
    @GET
    Call<JsonObject> finishAuth(
            @Url String url,
            @Header("X-Application-Id") String applicationId,
            @Query("phone") String phone,
            @Query("code") String code,
            @Query("email") String email,
            @Query("use_email_informing") boolean use_email_informing);

    /**
     * Авторизация пользователя c указанием email, или регистрация
     *
     * @param name            Имя
     * @param phone           Телефон
     * @param verifyDisabled  Если "Y", то подтверждение номера телефона не требуется. Пользователь будет зарегистрирован и авторизирован автоматически.
     * @param email           Email
     * @param birthday        Дата рождения в формате ГГГГ-ММ-ДД
     */
    @GET
    Call<JsonObject> fastAuth(
            @Url String url,
            @Header("X-Application-Id") String applicationId,
            @Query("name") String name,
            @Query("phone") String phone,
            @Query("verify_disabled") String verifyDisabled,
            @Query("email") String email,
            @Query("birthday") String birthday,
            @Query("use_email_informing") boolean use_email_informing);


    /**
     * Отправить собственные настройки
     */
    @POST
    Call<JsonObject> setOptions(@Url String url,
                                @Header("X-Application-Id") String applicationId,
                                @Body JsonObject body);

    /**
     * Создание заказа
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url                Url
     * @param duplicateLock      Уникальный UUID, запрет дублирования заказа
     * @param createOrderRequest Тело запроса
     */
    @POST
    Call<JsonObject> createOrder(
            @Url String url,
            @Header("X-Auth") String auth,
            @Header("duplicate-lock") String duplicateLock,
            @Body JsonObject createOrderRequest);

    /**
     * Создание набора заказов
     *
     * @param auth         Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url          Url
     * @param duplicateLock Уникальный UUID, запрет дублирования заказов
     */
    @POST
    Call<JsonObject> createOrderBundle(
            @Url String url,
            @Header("X-Auth") String auth,
            @Header("duplicate-lock") String duplicateLock,
            @Body JsonObject requestBody);

    /**
     * Unlike createOrderBundle, this sends X-TM-Key alongside X-Auth and has no duplicate-lock
     * header.
     */
    @POST
    Call<JsonObject> getCarsForOrderBundle(@Url String url,
                                           @Header("X-Auth") String auth,
                                           @Header("X-TM-Key") String tmKey,
                                           @Body JsonObject requestBody);

    /**
     * Расчет стоимости заказа
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param calculateRequest Тело запроса
     */
    @POST
    Call<JsonObject> calculateOrderCost(@Url String url,
                                        @Header("X-Auth") String auth, @Body JsonObject calculateRequest);

    /**
     * Отмена заказа
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> cancelOrder(@Url String url,
                                 @Header("X-Auth") String auth, @Body JsonObject body);

    /**
     * Needs X-TM-Key as well as X-Auth, while cancelOrder sends only X-Auth.
     */
    @POST
    Call<JsonObject> cancelOrderBundle(@Url String url,
                                       @Header("X-Auth") String auth,
                                       @Header("X-TM-Key") String tmKey,
                                       @Body JsonObject body);

    /**
     * Отмена аукциона
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> cancelAuction(@Url String url,
                                   @Header("X-Auth") String auth,
                                   @Body JsonObject body);

    /**
     * Удаление заказа из списка заказов клиента
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> deleteOrderFromHistory(@Url String url,
                                            @Header("X-Auth") String auth,
                                            @Body JsonObject body);

    /**
     * Изменение заказа
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> updateOrder(@Url String url,
                                 @Header("X-Auth") String auth, @Body JsonObject body);

    /**
     * Изменение оплатчика заказа
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> setOrderPaymentDetails(@Url String url,
                                            @Header("X-Auth") String auth,
                                            @Body JsonObject body);

    /**
     * Создание счета на оплату
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> createInvoiceForPayment(@Url String url,
                                             @Header("X-Auth") String auth,
                                             @Body JsonObject body);

    /**
     * Завершить заказ
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param body Тело запроса
     */
    @POST
    Call<JsonObject> clientFinishOrder(@Url String url,
                                       @Header("X-Auth") String auth, @Body JsonObject body);

    /**
     * Изменение статуса пассажира - успел/ не успел
     *
     * @param auth               Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url                Url
     * @param isComingRequest    Тело запроса
     */
    @POST
    Call<JsonObject> setClientIsComing(@Url String url,
                                       @Header("X-Auth") String auth,
                                       @Body JsonObject isComingRequest);

    /**
     * Условия лицензионного соглашения
     *
     * @param url      Url
     * @param auth     Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param order_id id заказа
     */
    @GET
    Call<JsonObject> getClientAgreement(@Url String url,
                                        @Header("X-Auth") String auth,
                                        @Query("order_id") long order_id);

    /**
     * Информация о службе такси
     *
     * @param url Url
     */
    @GET
    Call<JsonObject> getTaxiInfo(@Url String url,
                                 @Header("X-TM-Key") String applicationId);

    /**
     * Поиск заказов клиента
     *
     * @param auth Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url  Url
     */
    @GET
    Call<JsonObject> getOrdersHistory(
            @Url String url,
            @Header("X-Auth") String auth,
            @Query("only_taxophone_orders") boolean only_taxophone_orders,
            @Query("vtm_key") String applicationId,
            @Query("orders_count") int lastOrdersCount);

    /**
     * Поиск заказов клиента по номерам заказов
     *
     * @param auth   Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url    Url
     */
    @GET
    Call<JsonObject> getExistingOrders(
            @Url String url,
            @Header("X-Auth") String auth,
            @Query("only_taxophone_orders") boolean only_taxophone_orders,
            @Query("order_ids") String order_ids,
            @Query("vtm_key") String applicationId,
            @Query("need_route") boolean need_route);

    /**
     * order_bundle_id is a primitive long, so it is always in the query; 0 goes out as
     * order_bundle_id=0.
     */
    @GET
    Call<JsonObject> getOrdersByBundle(@Url String url,
                                       @Query("order_bundle_id") long orderBundleId,
                                       @Header("X-Auth") String auth,
                                       @Header("X-TM-Key") String tmKey);

    /**
     * X-Auth is filled from the argument named password and X-Group-Key from groupKey. Here
     * order_id is a String, while several other order_id queries take a long.
     */
    @GET
    Call<JsonObject> getOrderFrameUrl(@Url String url,
                                      @Query("order_id") String orderId,
                                      @Header("X-Auth") String password,
                                      @Header("X-Group-Key") String groupKey);

    /**
     * Информация по заказу
     *
     * @param need_route_to_source_address   Нужно ли отдавать маршрут исходного маршрута и его длину в расчете стоимости
     * @param need_route                     Нужно ли отдавать маршрут
     * @param crew_track_time                Время жизни трека экипажа без изменений координат
     * @param need_orders_count              Нужно ли отдавать число заказов перед текущим в очереди и число заказов после текущего заказа в очереди
     * @param orders_count_only_taxophone_orders Мнеяет значение need_orders_count и нужно ли учитывать в need_orders_count только таксофонные заказы при расчете числа заказов перед нашим в очереди
     * @param orders_count_order_ids         Мнеяет значение need_orders_count и заменяет ids таксофонных заказов для подсчета очереди
     * @param auth                           Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url                            Url
     */
    @GET
    Call<JsonObject> getOrderState(
            @Url String url,
            @Header("X-Auth") String auth,
            @Query("order_id") String order_id,
            @Query("need_feed_back") boolean need_feed_back,
            @Query("need_route_to_source_address") boolean need_route_to_source_address,
            @Query("need_route") boolean need_route,
            @Query("crew_track_time") String crew_track_time,
            @Query("need_orders_count") boolean need_orders_count,
            @Query("orders_count_only_taxophone_orders") boolean orders_count_only_taxophone_orders,
            @Query("orders_count_order_ids") String orders_count_order_ids,
            @Query("vtm_key") String applicationId);

    /**
     * Группы выполнения заказов
     *
     * @param url  Url
     */
    @GET
    Call<JsonObject> getVtmGroup(@Url String url
    );

    /**
     * Проверка баланса
     *
     * @param cancelOrderCostRequest  Проверка баланса (штрафа при отмене) при отмене заказа
     * @param url                     Url
     */
    @GET
    Call<JsonObject> checkCancelOrderPenalty(
            @Url String url,
            @Query("order_id") String cancelOrderCostRequest,
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String tmKey);

    /**
     * Список причин отмены заказов
     *
     * @param auth Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url  Url
     */
    @GET
    Call<JsonObject> getOrderCancelReasons(@Url String url,
                                           @Header("X-Auth") String auth);

    /**
     * Подключить таксометр
     *
     * @param auth                    Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url                     Url
     * @param connectClientAndDriverRequest Тело запроса
     */
    @POST
    Call<JsonObject> connectClientAndDriver(@Url String url,
                                            @Header("X-Auth") String auth,
                                            @Body JsonObject connectClientAndDriverRequest);

    /**
     * Поиск промо-кода
     *
     * @param clientId                Номер клиента
     * @param code                    Код
     * @param auth                    Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url                     Url
     */
    @GET
    Call<JsonObject> checkPromotionCode(@Url String url,
                                        @Header("X-Auth") String auth,
                                        @Header("X-Application-Id") String applicationId,
                                        @Query("code") String code,
                                        @Query("client_id") int clientId);
    /**
     * Отзыв клиента с телефона
     *
     * @param url                     Url
     * @param sendFeedbackRequest     Тело запроса
     * @param auth                    Пользователь или группа пользователей (но тогда аккаунт ожидает)
     */
    @POST
    Call<JsonObject> sendFeedback(@Url String url,
                                  @Header("X-Auth") String auth,
                                  @Body JsonObject sendFeedbackRequest);

    /**
     * The X-Auth header takes the argument named applicationId. The request is a JSON body, not a
     * multipart upload.
     */
    @POST
    Call<JsonObject> sendFeedbackPhoto(
            @Url String url,
            @Header("X-Auth") String applicationId,

            @Body JsonObject requestBody

    );

    /**
     * Получение ссылки на изображение отзыва
     *
     * @param auth     Пользователь или группа пользователей (но тогда аккаунт ожидает)
     * @param url      Url
     * @param order_id id заказа
     * @param number   порядковый номер фотографии (для двух фото: 1 или 2)
     */

    @GET
    Call<JsonObject> loadFeedbackPhoto(
            @Url String url,
            @Header("X-Auth") String auth,

            @Query("order_id") long order_id,
            @Query("number") int number
    );


    /**
     * Получение групп экипажей
     *
     * @param url  Url
     */

    @GET
    Call<JsonObject> getCrewGroups(@Url String url);

    /**
     * Sends only X-Auth, and everything else goes in the JSON body.
     */
    @POST
    Call<JsonObject> setCrew(@Url String url,
                             @Header("X-Auth") String auth,
                             @Body JsonObject requestBody);

    /**
     * Sends only X-Auth, and the acceptance data is the JSON body.
     */
    @POST
    Call<JsonObject> acceptAuction(@Url String url,
                                   @Header("X-Auth") String auth,
                                   @Body JsonObject acceptRequest);

    /**
     * Declares no headers or queries, so the URL alone defines the request.
     */
    @GET
    Call<JsonObject> getCustomization(@Url String url
    );

    /**
     * Sends both X-Auth and X-Application-Id. A null phone drops the phone query.
     */
    @GET
    Call<JsonObject> checkAuth(@Url String url,
                               @Header("X-Auth") String auth,
                               @Header("X-Application-Id") String applicationId,
                               @Query("phone") String phone
    );

    /**
     * The X-TM-Key header takes the argument named applicationId, as in the other chat calls.
     */
    @POST
    Call<JsonObject> sendChatMessage(@Url String url,
                                     @Header("X-Auth") String auth,
                                     @Header("X-TM-Key") String applicationId,
                                     @Body JsonObject requestBody
    );

    /**
     * The paging filters are boxed, so a null one is left out, while order_id is primitive and
     * always sent. For example, messagesCount=20 with both id bounds and the client flag null
     * sends only order_id and messages_count.
     */
    @GET
    Call<JsonObject> getChatMessages(@Url String url,
                                     @Header("X-Auth") String auth,
                                     @Header("X-TM-Key") String applicationId,
                                     @Query("order_id") long order_id,
                                     @Query("messages_count") Integer messagesCount,
                                     @Query("get_messages_greater_than_id") Long get_messages_greater_than_id,
                                     @Query("get_messages_lesser_than_id") Long get_messages_lesser_than_id,
                                     @Query("need_get_client_messages") Boolean needGetClientMessages
    );

    /**
     * Uses the same X-Auth and X-TM-Key pair as the other chat calls, with the data in the body.
     */
    @POST
    Call<JsonObject> setMessageRead(@Url String url,
                                    @Header("X-Auth") String auth,
                                    @Header("X-TM-Key") String applicationId,
                                    @Body JsonObject requestBody
    );

    /**
     * No headers or queries; only the URL is requested.
     */
    @GET
    Call<JsonObject> getServerTime(@Url String url
    );

    /**
     * The X-Auth header is filled from the argument named crew_id, and the car is chosen by
     * car_id. Width and height are primitives and always sent, 0 included.
     */
    @GET
    Call<JsonObject> getCarPhoto(@Url String url,
                                 @Header("X-Auth") String crew_id,
                                 @Query("car_id") String car_id,
                                 @Query("width") int width,
                                 @Query("height") int height);

    /**
     * The argument named crew_id fills X-Auth, and the crew_id query takes crew_id2.
     */
    @GET
    Call<JsonObject> getCrewPhoto(@Url String url,
                                  @Header("X-Auth") String crew_id,
                                  @Query("crew_id") String crew_id2,
                                  @Query("width") int width,
                                  @Query("height") int height);

    /**
     * As with the car and crew photos, the argument named crew_id fills X-Auth. driver_id selects
     * the photo.
     */
    @GET
    Call<JsonObject> getDriverPhoto(@Url String url,
                                    @Header("X-Auth") String crew_id,
                                    @Query("driver_id") String driver_id,
                                    @Query("width") int width,
                                    @Query("height") int height);

    @GET
    Call<JsonObject> reverseGeocodeWithTM(@Url String path,

                                          @Query("get_streets") boolean getStreets,
                                          @Query("get_points") boolean getPoints,
                                          @Query("get_houses") boolean getHouses,

                                          @Query("street") String street,
                                          @Query("house") String house,
                                          @Query("city") String city,

                                          @Query("max_addresses_count") String maxAddressCount,

                                          @Query("search_in_google") boolean searchInGoogle,
                                          @Query("search_in_tm") boolean searchInTm,
                                          @Query("search_in_2gis") boolean searchIn2Gis,

                                          @Query("lat") Double lat,
                                          @Query("lon") Double lon,
                                          @Query("radius") Double radius,
                                          @Query("place_id") String placeId
    );

    /**
     * No auth headers; the whole geocoding query is the JSON body.
     */
    @POST
    Call<JsonObject> forwardGeocodeWithTM(@Url String path,
                                          @Body JsonObject body

    );

    /**
     * Only X-Auth, taken from sessionId, is sent.
     */
    @GET
    Call<JsonObject> getCrewsCoords(@Url String url,
                                    @Header("X-Auth") String sessionId
    );

    /**
     * radius, the coordinates and max_crews_count are boxed, so each is omitted when null, while
     * both need_crews flags are always sent. lon comes before lat in the parameter list, and
     * swapping them still compiles because both are Double.
     */
    @GET
    Call<JsonObject> getCrewsTracks(@Url String url,
                                    @Header("X-TM-Key") String applicationId,
                                    @Header("X-Auth") String sessionId,
                                    @Query("time") String time,
                                    @Query("radius") Double radius,
                                    @Query("lon") Double addressPointLon,
                                    @Query("lat") Double addressPointLat,
                                    @Query("crew_ids") String crewIds,
                                    @Query("crew_group_id") String crewGroupId,
                                    @Query("need_crews_on_order") boolean needCrewsOnOrder,
                                    @Query("need_crews_on_break") boolean needCrewsOnBreak,
                                    @Query("max_crews_count") Integer maxCrewsCount
    );

    @GET
    Call<JsonObject> getClientInfo(@Url String url,
                                   @Header("X-Auth") String sessionId
    );

    /**
     * A POST with no body, where only the X-Auth header identifies the account.
     */
    @POST
    Call<JsonObject> deleteAccount(@Url String url,
                               @Header("X-Auth") String sessionId
    );

    @POST
    Call<JsonObject> changeEmployee(@Url String url,
                                    @Header("X-Auth") String sessionId,
                                    @Body JsonObject requestBody
    );

    /**
     * Unlike changeEmployee, this sends X-TM-Key in addition to X-Auth.
     */
    @POST
    Call<JsonObject> updateClientInfo(@Url String url,
                                      @Header("X-Auth") String sessionId,
                                      @Header("X-TM-Key") String applicationId,
                                      @Body JsonObject requestBody
    );

    /**
     * order_id is a primitive long and always sent; the two credentials travel as headers.
     */
    @GET
    Call<JsonObject> getFactOrderRoute(@Url String url,
                                       @Query("order_id") long order_id,
                                       @Header("X-Auth") String sessionId,
                                       @Header("X-TM-Key") String applicationId

    );

    /**
     * client_id is a primitive int and always sent, so 0 goes out as client_id=0.
     */
    @GET
    Call<JsonObject> getClientPromoCodes(@Url String url,
                                         @Header("X-Auth") String sessionId,
                                         @Query("client_id") int clientId
    );

    /**
     * The client's own referral code to share, the bonuses the client and a friend get for it, how
     * many friends used it and what it has earned.
     */
    @GET
    Call<JsonObject> getReferralProgram(@Url String url,
                                        @Header("X-Auth") String sessionId,
                                        @Query("client_id") int clientId);

    @POST
    Call<JsonObject> getOptimalCrews(@Url String url,
                                     @Header("X-Auth") String sessionId,
                                     @Body JsonObject requestBody

    );


    /**
     * No headers or queries; the URL alone defines the request.
     */
    @GET
    Call<JsonObject> getRequirements(@Url String url
    );

    @GET
    Call<JsonObject> getOrderBundleTypes(@Url String url,
                                         @Header("X-Auth") String sessionId,
                                         @Header("X-TM-Key") String applicationId
    );

    @GET
    Call<JsonObject> getOrderBundles(@Url String url,
                                     @Header("X-Auth") String sessionId,
                                     @Header("X-TM-Key") String applicationId
    );

    /**
     * The argument named currentOrdersCount fills the order_bundles_count query and is always
     * sent.
     */
    @GET
    Call<JsonObject> getOrderBundlesHistory(@Url String url,
                                            @Query("order_bundles_count") int currentOrdersCount,
                                            @Header("X-Auth") String sessionId,
                                            @Header("X-TM-Key") String applicationId
    );

    /**
     * All four queries are Strings, so a null limit, offset, client_id or account_kind is left out
     * of the request.
     */
    @GET
    Call<JsonObject> getAccountOperationsHistory(@Url String url,
                               @Query("account_kind") String accountKind,
                               @Query("client_id") String clientId,
                               @Query("limit") String limit,
                               @Query("offset") String offset,
                               @Header("X-Auth") String sessionId,
                               @Header("X-TM-Key") String applicationId
    );

    /**
     * Only X-Auth is sent, and the options travel as the JSON body.
     */
    @POST
    Call<JsonObject> setFamilyAccountOptions(@Url String url,
                                 @Header("X-Auth") String sessionId,
                                 @Body JsonObject options
    );

    /**
     * Sends X-TM-Key with X-Auth, and the event itself is the JSON body.
     */
    @POST
    Call<JsonObject> createRoadEvent(@Url String url,
                                     @Header("X-Auth") String sessionId,
                                     @Header("X-TM-Key") String applicationId,
                                     @Body JsonObject requestBody
    );
    @GET
    Call<JsonObject> getRoadEvents(@Url String url,
                                     @Header("X-Auth") String sessionId,
                                     @Header("X-TM-Key") String applicationId
    );

    @GET
    Call<JsonObject> getRoadEventTypes(@Url String url,
                                   @Header("X-Auth") String sessionId,
                                   @Header("X-TM-Key") String applicationId
    );

    /**
     * news_ids is a single String, so a null value drops the query entirely.
     */
    @GET
    Call<JsonObject> getNews(@Url String url,
                             @Query("news_ids") String newsIds,
                             @Header("X-Auth") String sessionId);

    /**
     * Only X-Auth is sent; there is no query or body.
     */
    @GET
    Call<JsonObject> getNewsVersion(@Url String url,
                                    @Header("X-Auth") String sessionId);
}
