{
 "videoUrl": "",
 "tracingUrl": []
}
