var urlStream = "{base}/hls/live.flv";
