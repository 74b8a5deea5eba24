/*
 * Runs batches of test questions against a chat assistant and scores each answer with a model
 * prompt. batchStart and batchMultiStart submit work to a shared five-thread pool. Each task opens
 * or reuses a session via newChatSession, then calls start. start sends the question through the
 * chat service, collects the reply in getAnswer, asks the prompt service for a score in getScore
 * and extracts the number in getScoreFromString. Results are written back into the same RunnerData
 * and handed to the caller's consumer, and the stop supplier is polled between steps so a batch
 * can be cut short.
 */
package kd.bos.gptas.qa.batchrun.runner;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.qa.batchrun.BatchRunnerUtil;
import kd.bos.gptas.qa.batchrun.model.ActionVO;
import kd.bos.gptas.qa.batchrun.model.CallBackInfo;
import kd.bos.gptas.qa.batchrun.model.ChatParams;
import kd.bos.gptas.qa.batchrun.model.GaiChatVo;
import kd.bos.gptas.qa.batchrun.model.Message;
import kd.bos.gptas.qa.batchrun.model.NewSessionParams;
import kd.bos.gptas.qa.batchrun.model.Result;
import kd.bos.gptas.qa.model.QAPrompt;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class AIKMRunner {
    private static final Log log = LogFactory.getLog(AIKMRunner.class);
    /**
     * Static, so every runner instance shares these five threads: at most five questions or
     * conversations run at once across all runners, and further submissions queue.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("AIKMRunner", 5);
    /**
     * Assistant used when assistantId is still -1; see newChatSession.
     */
    private static final long GENERAL_ASSISTANT_ID = 10000L;
    private static final String BOS_GPTAS_QA = "bos-gptas-qa";
    /**
     * -1 means unset, and newChatSession then falls back to GENERAL_ASSISTANT_ID.
     */
    private long assistantId = -1;

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * Custom scoring prompt. When blank, getScore loads prompt/AnswerScore.md instead, and either
     * may use the {{q}}, {{a}} and {{base_a}} placeholders.
     */
    private String promptTemplate = "";
    /**
     * Read by the no-argument waitStop while an answer is being collected. Only batchStart sets
     * it, so batchMultiStart relies on a value set beforehand, and null means never stop.
     */
    private Supplier<Boolean> stopSupplier;

    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public Supplier<Boolean> getStopSupplier() {
        return stopSupplier;
    }

    public void setStopSupplier(Supplier<Boolean> stopSupplier) {
        this.stopSupplier = stopSupplier;
    }

    /**
     * Runs each question on its own in a new session, so no question sees another's context. A
     * task returns its item untouched if the stop flag is already set when it starts. The consumer
     * is called from pool threads, possibly at the same time, once per processed item. A failure
     * inside a task surfaces here as ExecutionException when its future is awaited.
     */
    public void batchStart(List<RunnerData> qList, Supplier<Boolean> stopSupplier, Consumer<RunnerData> answerConsumer, Map<String, Long> fileName2IdMap) throws ExecutionException, InterruptedException {
        setStopSupplier(stopSupplier);
        List<Future<RunnerData>> list = new ArrayList<>(qList.size());
        for (RunnerData runnerData : qList) {
            Future<RunnerData> result = threadPool.submit(() -> {
                if (stopSupplier != null && stopSupplier.get()) {
                    return runnerData;
                }
                String chatSessionId = newChatSession();
                RunnerData runnerDataResult = start(chatSessionId, runnerData , fileName2IdMap);
                if (runnerDataResult != null) {
                    answerConsumer.accept(runnerDataResult);
                    if (stopSupplier != null) {
                        stopSupplier.get();
                    }
                }
                return runnerDataResult;
            });
            list.add(result);
        }
        // Blocks in submission order. With futures f1, f2, f3, if stop turns true after f1
        // returns, f2 and f3 are not awaited and finish on their own in the pool.
        waitStop(list, stopSupplier);
    }

    /**
     * 多轮对话多线程方式执行，多轮对话内按顺序执行
     */
    public void batchMultiStart(List<List<RunnerData>> qList, Supplier<Boolean> stopSupplier, Consumer<RunnerData> answerConsumer, Map<String, Long> fileName2IdMap) throws ExecutionException, InterruptedException {
        List<Future<List<RunnerData>>> resultList = new ArrayList<>(16);
        for (List<RunnerData> conversation : qList) {
            Future<List<RunnerData>> result = threadPool.submit(() -> {
                if (stopSupplier != null && stopSupplier.get()) {
                    return conversation;
                }
                String chatSessionId = getChatSessionId(conversation);
                //如果没有指定会话ID，需要新生成
                if (StringUtils.isEmpty(chatSessionId)) {
                    chatSessionId = newChatSession();
                }
                List<RunnerData> list = new ArrayList<>(16);
                for (RunnerData runnerData : conversation) {
                    // Stopping mid-conversation returns the input list itself, not the partial
                    // result list; turns already done were still passed to the consumer.
                    if(stopSupplier != null && stopSupplier.get()){
                        return conversation;
                    }
                    RunnerData runnerDataResult = start(chatSessionId, runnerData, fileName2IdMap);
                    if (runnerDataResult != null) {
                        answerConsumer.accept(runnerDataResult);
                        if (stopSupplier != null) {
                            stopSupplier.get();
                        }
                    }
                    list.add(runnerDataResult);
                }
                return list;
            });
            resultList.add(result);
        }
        waitStop(resultList, stopSupplier);
    }

    /**
     * Returns the first non-empty session id in list order, or "" if none. For example, ids null,
     * "s1", "s2" give "s1".
     */
    private String getChatSessionId(List<RunnerData> list){
        String chatSessionId = "";
        for (RunnerData runnerData : list) {
            if (StringUtils.isNotEmpty(runnerData.getChatSessionId())) {
                chatSessionId = runnerData.getChatSessionId();
                break;
            }
        }
        return chatSessionId;
    }
    /**
     * Waits on futures one by one and checks the stop flag before each wait. Results are discarded
     * here, since callers receive them through the consumer.
     */
    private <T> void waitStop(List<Future<T>> list, Supplier<Boolean> stopSupplier) throws ExecutionException, InterruptedException {
        for (Future<T> runnerDataFuture : list) {
            if (stopSupplier != null && stopSupplier.get()) {
                break;
            }
            runnerDataFuture.get();
        }
    }

    /**
     * Polls the stop supplier stored on the runner for use inside getAnswer; returns false when
     * none was set.
     */
    private Boolean  waitStop() throws ExecutionException, InterruptedException {
        Supplier<Boolean> stopSupplier = getStopSupplier();
        if(stopSupplier != null){
            return stopSupplier.get();
        }
        return false;
    }

    /**
     * 启动提问任务，需要先创建一个智能体会话
     */
    public RunnerData start(String chatSessionId, RunnerData runnerData , Map<String, Long> fileName2IdMap) throws ExecutionException, InterruptedException {
        // Rows already marked finished come back as they are, so a rerun skips them without
        // calling any service.
        if (runnerData.getFinish()) {
            return runnerData;
        }

        // A blank session id is replaced here, so start can also be called without a prepared
        // session.
        if (StringUtils.isBlank(chatSessionId)) {
            chatSessionId = newChatSession();
        }

        // 2.开始对话
        ChatParams chatParams = new ChatParams();
        // The reply text is not taken from this call's return value; getAnswer reads it afterwards
        // from a StackCache keyed by the session id.
        chatParams.setCallbackInfo(buildCallBackInfo());
        chatParams.setSessionId(chatSessionId);
        Message message = new Message();
        message.setSkillType("PROCESS");
        message.setQuery(runnerData.getQ());

        // skillId defaults to -1 and is sent as "-1" unless setSkillId was called.
        message.setSkillId(String.valueOf(skillId));

        String attachNames = runnerData.getAttacheName();
        if (StringUtils.isNotEmpty(attachNames)) {
            Map<String, String> inputParams = new HashMap<>();
            Set<Long> ids = new HashSet<>();
            // Names are split on commas without trimming, so "a.pdf, b.pdf" looks up " b.pdf".
            // Names missing from the map or mapped to 0 are dropped, and the Set removes
            // duplicates. For example, "a.pdf,b.pdf,a.pdf" with {a.pdf=11, b.pdf=0} yields ids
            // {11} and input value "11".
            String[] fileNames = attachNames.split(",");
            for (String fileName : fileNames) {
                Long id = fileName2IdMap.get(fileName);
                if (id != null && id != 0) {
                    ids.add(id);
                }
            }

            log.info("attachment filename 2 id mapping {}, id is {}", SerializationUtils.toJsonString(fileName2IdMap), SerializationUtils.toJsonString(ids));

            // When no name resolved, no input params are attached at all. The order of the joined
            // ids follows HashSet iteration and is not fixed.
            if (!ids.isEmpty()) {
                inputParams.put("system.user_gai_attachments_id", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
                message.setInputParams(inputParams);
            }
        }

        chatParams.setMessage(message);
        log.info("开始调用chat入参是：{}", JSON.toJSONString(chatParams));
        // Synchronous dispatch to the chat service. The returned JSON is parsed into Result, whose
        // error code "0" marks success.
        String ret = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", new Object[]{JSON.toJSONString(chatParams)});
        Result result = SerializationUtils.fromJsonString(ret, Result.class);

        // The previous session id is kept before being overwritten, because the old log rows to
        // delete are filtered by it.
        String oldChatSessionId = runnerData.getChatSessionId();
        runnerData.setChatSessionId(chatSessionId);
        runnerData.setDurations(0L);
        // Timing starts after the chat call has returned, so durations covers collecting the reply
        // and scoring. On a non-"0" error code it stays 0, and no answer, score or error text is
        // set.
        long now = System.currentTimeMillis();
        if (result.getErrorCode().equals("0")) {
            if (result.getData() instanceof HashMap) {
                String chatTraceId = (String) ((HashMap<?, ?>) result.getData()).get("traceProcessId");
                //如果之前存在对话，则删除之前对话和评分的日志
                if (StringUtils.isNotEmpty(runnerData.getChatTraceId())) {
                    long oldChatTraceId = Long.parseLong(runnerData.getChatTraceId());
                    List<Long> listTraceId = new ArrayList<>(2);
                    listTraceId.add(oldChatTraceId);
                    if (StringUtils.isNotEmpty(runnerData.getScoreTraceId())) {
                        long oldScoreTraceId = Long.parseLong(runnerData.getScoreTraceId());
                        listTraceId.add(oldScoreTraceId);
                    }

                    QFilter filter = new QFilter("chatsessionid", "=", oldChatSessionId).and(new QFilter("traceid", "in", listTraceId.toArray()));
                    int count = DeleteServiceHelper.delete("gai_log", new QFilter[]{filter});
                    log.info("chatsessionid为{},traceId为{}的对话，删除数量结果为{}", oldChatSessionId, listTraceId.toArray(), count);
                }
                runnerData.setChatTraceId(chatTraceId);
            }

            // 3.异步获取智能体回复
            StringBuilder sbError = new StringBuilder();
            // Errors from reading the reply and from scoring both accumulate in sbError and are
            // stored together on the row.
            String answer = getAnswer(chatSessionId,sbError);
            // An empty answer skips scoring, leaving any earlier a, score and reason values on the
            // row.
            if (StringUtils.isNotEmpty(answer)) {
                runnerData.setA(answer);

                // 4.评分
                String scoreTraceId = String.valueOf(ID.genLongId());
                String reason = getScore(runnerData.getQ(), runnerData.getA(), runnerData.getExpectA(),chatSessionId,sbError,scoreTraceId);

                // 获取分数
                double score = getScoreFromString(reason);
                // The score is taken from the full model output; only the stored reason goes
                // through leftSubstr with a limit of 2000.
                runnerData.setReason(BatchRunnerUtil.leftSubstr(reason, 2000));
                runnerData.setScore(score);
                runnerData.setScoreTraceId(scoreTraceId);

            }
            if(sbError.length() > 0){
                runnerData.setErrorDesc(BatchRunnerUtil.leftSubstr(sbError.toString(), 2000));
            }
            runnerData.setDurations(System.currentTimeMillis() - now);
        }
        return runnerData;
    }
    /**
     * Builds the scoring prompt from three parts in order: an optional security prompt, then the
     * custom template or prompt/AnswerScore.md, then an optional field prompt. Placeholders are
     * replaced across the joined text, so any part may use {{q}}, {{a}} and {{base_a}}. On any
     * exception it records the message in sbError and returns "", which getScoreFromString turns
     * into 0.0.
     */
    private String getScore(String q, String a, String base_a, String chatSessionId, StringBuilder sbError,String scoreTraceId) {
        StringBuilder s = new StringBuilder();
        String secureTemplate = QAPrompt.getPromptContentFromFile("prompt/SecurityPrompt.md");
        if (StringUtils.isNotBlank(secureTemplate)) {
            s.append(secureTemplate);
        }
        String promptTemplate = getPromptTemplate();
        if(StringUtils.isBlank(promptTemplate)){
            promptTemplate = QAPrompt.getPromptContentFromFile("prompt/AnswerScore.md");
        }
        s.append(promptTemplate);
        String fieldTemplate = QAPrompt.getPromptContentFromFile("prompt/AnswerField.md");
        if (StringUtils.isNotBlank(fieldTemplate)) {
            s.append(fieldTemplate);
        }

        String scoreResult = "";
        try {
            String prompt = s.toString().replace("{{q}}", q).replace("{{a}}", a).replace("{{base_a}}", base_a);
            scoreResult = AIServiceProxy.invokePromptService("gptas-default", prompt, chatSessionId,scoreTraceId);
        } catch (Exception ex) {
            log.error(ResManager.loadKDString("获取评分失败", "AIKMRunner_0", BOS_GPTAS_QA), ex);
            String errorMsg = ResManager.loadKDString("大模型评分失败，失败原因：", "AIKMRunner_2", BOS_GPTAS_QA)+ex.getMessage();
            sbError.append(errorMsg);
        }
        return scoreResult;
    }

    /**
     * Takes the first "score:" followed by a number. For example, "score: 87.5 good" gives 87.5
     * and "score:120" is capped at 100. Null, empty or unmatched text gives 0.0; the match is
     * case-sensitive and allows no sign, so "Score: 90" and "score: -5" both give 0.0.
     */
    private Double getScoreFromString(String input) {
        if (StringUtils.isNotEmpty(input)) {
            Pattern pattern = Pattern.compile("score:\\s*(\\d+(\\.\\d+)?)");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                double d = Double.parseDouble(matcher.group(1));
                if(d > 100){
                    d = 100;
                }
                return d;
            }
        }
        return 0.0;
    }

    /**
     * Pops the next reply chunk, handing StackCache a callback that reports the runner's stop
     * flag. Checked exceptions from that check are rethrown as RuntimeException.
     */
    private String getPopContent(StackCache stackCache){
        return stackCache.popWithStop(() -> {
            try {
                return waitStop();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Assembles the reply by popping chunks until an empty one, a waitingdone action or an error
     * action. Each chunk is GaiChatVo JSON, and a chunk that fails to parse records an error and
     * is skipped. chat appends its message, multimsg appends each value plus a newline, and other
     * types are ignored. The cache is cleared on waitingdone and error, but not when the loop ends
     * on an empty pop.
     */
    private String getAnswer(String chatSessionId,StringBuilder sbError) {
        StackCache stackCache = new StackCache(chatSessionId);
        StringBuilder answer = new StringBuilder();
        String pop = getPopContent(stackCache);
        while (!StringUtils.isEmpty(pop)) {
            GaiChatVo gaiChatVo = null;
            try {
                gaiChatVo = SerializationUtils.fromJsonString(pop, GaiChatVo.class);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("智能体回复失败，失败原因：", "AIKMRunner_1", BOS_GPTAS_QA)+e.getMessage();
                sbError.append(errorMsg);
                log.error(e.getMessage());
            }
            if (gaiChatVo != null) {
                List<ActionVO> actionList = gaiChatVo.getActionList();
                for (ActionVO actionVO : actionList) {
                    String type = actionVO.getType().toLowerCase();
                    switch (type) {
                        case "waitingdone":
                            stackCache.clear();
                            return answer.toString();
                        case "chat":
                            answer.append(actionVO.getData().get("message"));
                            break;
                        case "multimsg":
                            List<Map<String, Object>> msgList = (List<Map<String, Object>>) actionVO.getData().get("msgList");
                            for (Map<String, Object> stringObjectMap : msgList) {
                                answer.append(stringObjectMap.get("value")).append("\n");
                            }
                            break;
                        // Text that arrived before the error is returned as a partial answer, so
                        // the row is still scored.
                        case "error":
                            String errorMsg = ResManager.loadKDString("智能体回复失败，失败原因：", "AIKMRunner_1", BOS_GPTAS_QA) + actionVO.getData().get("desc");
                            sbError.append(errorMsg);
                            stackCache.clear();
                            return answer.toString();
                    }
                }
            }
            pop = getPopContent(stackCache);
        }
        return answer.toString();
    }

    /**
     * 新增一个智能体会话
     *
     * @return 智能体会话id
     */
    private String newChatSession() {
        // Uses the configured assistant, or 10000 when assistantId is -1. Returns "" when the
        // error code is not "0"; start then sees a blank id and tries once more to create a
        // session.
        NewSessionParams newSessionParams = new NewSessionParams();
        newSessionParams.setCallBackInfo(buildCallBackInfo());
        newSessionParams.setAssistantId(assistantId == -1 ? GENERAL_ASSISTANT_ID : assistantId);
        String ret = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "newSession", new Object[]{SerializationUtils.toJsonString(newSessionParams)});
        Result result = SerializationUtils.fromJsonString(ret, Result.class);
        if ("0".equals(result.getErrorCode())) {
            Map<String, Object> data = (Map) result.getData();
            return (String) data.get("sessionId");
        }
        return "";
    }

    /**
     * Same callback target for session creation and chat calls, built fresh for each call.
     */
    private CallBackInfo buildCallBackInfo() {
        CallBackInfo callBackInfo = new CallBackInfo();
        callBackInfo.setCloudId("ai");
        callBackInfo.setAppId("aikm");
        callBackInfo.setServiceName("GaiChatCallBackService");
        callBackInfo.setMethodName("callback");
        return callBackInfo;
    }

    /**
     * Skill sent with every chat message; -1 unless set.
     */
    private long skillId = -1L;
    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }
}
