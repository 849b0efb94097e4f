# maxxeffectwrapper stand-in preset: the capture effect's default preset
outputmode 0 Handset
outputmode 1 Speakerphone
soundmode 0
soundmode 1
active 0 0
value 0 0 0 305 1
value 0 0 0 20 10
value 0 1 0 305 0
value 0 1 0 20 12
value 1 0 0 305 1
value 1 0 0 20 14
value 1 1 0 305 0
value 1 1 0 20 16
value 1 1 1 20 18
